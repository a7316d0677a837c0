// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.data_structures;

/** Stand-in for the host application's tuples. */
public final class Tuple {
    private Tuple() {
    }

    public static final class TwoTuple<A, B> {
        private final A _first;
        private final B _second;

        private TwoTuple(A first, B second) {
            _first = first;
            _second = second;
        }

        public static <A, B> TwoTuple<A, B> make(A first, B second) {
            return new TwoTuple<>(first, second);
        }

        public A first() {
            return _first;
        }

        public B second() {
            return _second;
        }
    }
}
