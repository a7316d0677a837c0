package cattura.web.api.util;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.webbitserver.HttpResponse;

/**
 * OutputStream that sends each write as an HTTP chunk on the netty channel behind a webbit
 * response. It reads the response's private "ctx" and "response" fields by reflection.
 */
public class ChunkWriter
    extends OutputStream
{
    private HttpResponse _response;
    private org.jboss.netty.handler.codec.http.HttpResponse _nettyResponse;
    private ChannelHandlerContext _context;
    private AtomicBoolean _startChunking = new AtomicBoolean(false);

    public ChunkWriter(HttpResponse response)
    {
        _response = response;
        // A missing field throws IllegalArgumentException, and a null field makes Optional.get
        // throw, so construction fails rather than leaving null members.
        _context = getField("ctx", ChannelHandlerContext.class).get();
        _nettyResponse = getField("response", org.jboss.netty.handler.codec.http.HttpResponse.class).get();
    }

    public void startChunks()
    {
        // compareAndSet makes sure the headers are written only once, even when several writes
        // race to be first.
        if (_startChunking.compareAndSet(false, true))
        {
            /*
             * For chunked transmission the Content-Length header must **NOT** be
             * transmitted, otherwise the client will read <code>Content-Length</code>
             * bytes, which is not what we want to happen...
             */
            _response.header("Content-Length", (String) null);
            _nettyResponse.setHeader("Transfer-Encoding", "chunked");
            _nettyResponse.setChunked(true);

            /*
             * Write out the HttpResponse to send the headers out
             */
            _context.getChannel().write(_nettyResponse);
        }
    }

    @Override
    public void write(byte[] data)
    {
        // A closed channel fails the write at once, so the caller stops sending.
        if (!_context.getChannel().isOpen())
        {
            throw new IllegalStateException("Channel is closed");
        }
        startChunks();

        // Each call becomes exactly one chunk. An empty array gives an empty chunk, which the
        // codec treats as the last chunk and so ends the body.
        final HttpChunk chunk = new DefaultHttpChunk(ChannelBuffers.wrappedBuffer(data));
        _context.getChannel().write(chunk);
    }

    @Override
    public void write(int i)
        throws IOException
    {
        // Only the low 8 bits of i are kept, and each single byte goes out as its own chunk.
        write(new byte[] { (byte) i});
    }

    @Override
    public void close()
    {
        // The headers go out first if nothing was written yet.
        startChunks();

        // This empty chunk is the terminating chunk that closes the chunked body.
        final ChannelFuture future = _context.getChannel().
            write(new DefaultHttpChunk(ChannelBuffers.EMPTY_BUFFER));

        // The channel is closed only after the terminating chunk has been written.
        future.addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Reads a private field of the wrapped webbit response by reflection.
     */
    private <TYPE> Optional<TYPE> getField(String                name,
                                           Class<TYPE>           returnType)
    {
        Field field = null;

        try
        {
            field   = _response.getClass().getDeclaredField(name);
            field.setAccessible(true);

            return Optional.fromNullable((TYPE) field.get(_response));
        }
        catch (final NoSuchFieldException |
                     SecurityException    |
                     IllegalAccessException exception)
        {
            throw new IllegalArgumentException(exception);
        }
        finally
        {
            if (field != null)
            {
                // Restores the accessibility flag whether the read succeeded or threw.
                field.setAccessible(false);
            }
        }
    }
}
