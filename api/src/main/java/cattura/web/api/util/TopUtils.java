/*
 * Runs `top` once and turns its text into per-process records keyed by PID. `run` calls the shared
 * ProcessHelper and hands the output to TopOutput.parse. That method splits the output into
 * trimmed, non-empty lines and keeps only those that TopEntry.parse can read as a process row.
 * Callers then look up one process with `get`.
 */
package cattura.web.api.util;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.ProcessHelper;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

public class TopUtils
{
    /**
     * `-b` is batch mode and `-n1` asks for a single iteration, so the call returns one snapshot
     * as plain text.
     */
    private final static ProcessHelper TOP = new ProcessHelper("top")
        .arg("-cbn1");

    public static Either<TopOutput> run()
    {
        // The run and the parse both happen inside the lambda given to ExceptionUtils.asEither,
        // which builds the returned Either.
        return ExceptionUtils.asEither(() -> TopOutput.parse(TOP.call()));
    }

    public static class TopOutput
    {
        private final static Splitter SPLITTER =
            Splitter.on('\n').omitEmptyStrings().trimResults();

        /**
         * A LinkedHashMap keeps top's row order. If a PID appears twice, the later row replaces
         * the earlier one.
         */
        private Map<Integer, TopEntry> _entries = Maps.newLinkedHashMap();

        private TopOutput()
        {
        }

        public static TopOutput parse(String output)
        {
            final TopOutput topOutput = new TopOutput();

            for (final String line : SPLITTER.split(output))
            {
                final Optional<TopEntry> entry = TopEntry.parse(line);

                entry.ifPresent(parsed ->
                {
                    topOutput._entries.put(parsed.getPid(), parsed);
                });
            }

            return topOutput;
        }

        public Optional<TopEntry> get(int pid)
        {
            return _entries.containsKey(pid)
                ? Optional.of(_entries.get(pid))
                : Optional.empty();
        }

        @Data
        public static class TopEntry
        {
            private final static Splitter SPLITTER =
                Splitter.on(' ').omitEmptyStrings().trimResults();

            private String _command;
            private String _virt;
            private String _res;
            private String _shr;
            private int _pid;
            private double _percentMemory;
            private double _percentCPU;
            private String _time;

            private TopEntry()
            {
            }

            /**
             * Parses one line of top's batch output; lines that are not
             * process rows yield an empty result.
             */
            public static Optional<TopEntry> parse(String line)
            {
                // Splitting on single spaces while omitting empty strings collapses top's column
                // padding, so `"  12  root"` becomes `[12, root]`.
                final List<String> parts = SPLITTER.splitToList(line.trim());

                try
                {
                    final TopEntry entry = new TopEntry();

                    // Positions follow top's default columns. For example, `1234 root 20 0 1000
                    // 200 100 S 5.0 1.2 0:01.00 java` gives pid 1234, virt "1000", res "200", shr
                    // "100", %CPU 5.0, %MEM 1.2 and time "0:01.00".
                    entry._pid   = Integer.parseInt(parts.get(0));
                    entry._virt  = parts.get(4);
                    entry._res   = parts.get(5);
                    entry._shr   = parts.get(6);
                    entry._percentCPU = Double.parseDouble(parts.get(8));
                    entry._percentMemory = Double.parseDouble(parts.get(9));
                    entry._time  = parts.get(10);

                    return Optional.of(entry);
                }
                catch (final IndexOutOfBoundsException | NumberFormatException exception)
                {
                    // Header and summary lines fail either the integer parse of the first field or
                    // the index lookups, and they are dropped here.
                    return Optional.empty();
                }
            }

            @Override
            public String toString()
            {
                return "PID " + _pid +
                       "; VIRT " + _virt +
                       "; RES " + _res +
                       "; SHR " + _shr +
                       "; %CPU " + _percentCPU +
                       "; %MEM " + _percentMemory +
                       "; TIME " + _time;
            }
        }
    }
}
