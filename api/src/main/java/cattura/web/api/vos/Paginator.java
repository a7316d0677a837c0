package cattura.web.api.vos;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * List paginator helper class for public API.
 */
public class Paginator {

    private final List _objects;
    private final int _numPages;
    private final int _perPage;

    /**
     * Instantiates a new paginator instance with a list of objects and
     * a number of elements per a page.
     *
     * @param objects full list of objects to paginate
     * @param perPage number of elements per page
     */
    public Paginator(Iterable objects, int perPage) {
        // so we can do subLists on it
        // also, any modifications would be pointless
        _objects = ImmutableList.copyOf(objects);
        _perPage = perPage;
        // The page count is rounded up. For example, 25 objects at 10 per page give 3 pages, and
        // an empty list gives 0 pages.
        _numPages = (int) Math.ceil((double) _objects.size() / (double) _perPage);
    }

    /**
     * Retrieves the n-th page from the list, based on the provided parameters.
     *
     * @param pageNumber page number, 0-based
     * @return a list that contains the elements on the page number provided
     */
    public List getPage(int pageNumber) {
        pageNumber = validatePageNumber(pageNumber);

        int start = pageNumber * _perPage;
        // The end index is clamped to the list size. For example, with 25 objects and 10 per page,
        // page 2 gives start 20 and finish 25.
        int finish = start + _perPage < _objects.size() ? start + _perPage : _objects.size();

        return _objects.size() >= finish ? _objects.subList(start, finish) : _objects;
    }

    /**
     * Returns the total number of elements in this list.
     *
     * @return total number of elements
     */
    public int getTotal() {
        return _objects.size();
    }

    /**
     * Returns the number of pages in this list.
     *
     * @return number of pages
     */
    public int getNumPages() {
        return _numPages;
    }

    /**
     * Returns the number of elements per page.
     *
     * @return number of elements per page
     */
    public int getNumPerPage() {
        return _perPage;
    }

    private int validatePageNumber(int pageNumber) {
        // An out-of-range page number is clamped rather than rejected. Too-high numbers give the
        // last page, negative numbers give page 0, and an empty list gives an empty page 0.
        if (pageNumber > _numPages - 1) {
            // if there are any pages at all, set the max possible page
            // otherwise, we're going zero since there are no pages at all
            pageNumber = _numPages != 0 ? _numPages - 1 : 0;
        }

        if (pageNumber < 0) {
            // just in case, set to 0
            pageNumber = 0;
        }

        return pageNumber;
    }
}
