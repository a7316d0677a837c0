// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.io;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Stand-in for the host's process runner: runs a command and answers its output. */
public class ProcessHelper {
    private final List<String> _command;

    public ProcessHelper(String command) {
        this(ImmutableList.of(command));
    }

    private ProcessHelper(List<String> command) {
        _command = command;
    }

    public ProcessHelper arg(String argument) {
        return new ProcessHelper(ImmutableList.<String>builder().addAll(_command).add(argument).build());
    }

    public String call() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(_command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int status = process.waitFor();
        if (status != 0) throw new IOException(_command + " exited with " + status + ": " + output);
        return output;
    }
}
