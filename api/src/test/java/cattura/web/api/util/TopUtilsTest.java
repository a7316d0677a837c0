/*
 * Checks that a top listing is parsed into per-process entries keyed by PID, with summary and
 * header lines left out.
 */
package cattura.web.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TopUtilsTest {
    @Test
    void parsesProcessLinesAndDropsTheOthers() {
        // The summary lines, the blank line and the column header are expected to yield no
        // entries.
        TopUtils.TopOutput output = TopUtils.TopOutput.parse(String.join("\n",
            "top - 12:26:25 up 31 min,  0 user,  load average: 2.60, 1.45, 0.92",
            "Tasks:  69 total,   1 running,  68 sleeping,   0 stopped,   0 zombie",
            "MiB Mem :  24105.0 total,  22959.6 free,    620.7 used,    758.9 buff/cache",
            "",
            "  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
            "12437 root      20   0 8981864 316904  22632 S 106.2   1.3   0:30.31 /usr/bin/java",
            "    1 root      10 -10   60980  12500   9460 S   0.0   0.1   0:07.18 /init"));
        TopUtils.TopOutput.TopEntry entry = output.get(12437).orElseThrow();
        // Memory columns are kept as strings, while %CPU and %MEM are read as doubles.
        assertEquals("8981864", entry.getVirt());
        assertEquals("316904", entry.getRes());
        assertEquals("22632", entry.getShr());
        assertEquals(106.2, entry.getPercentCPU());
        assertEquals(1.3, entry.getPercentMemory());
        assertEquals("0:30.31", entry.getTime());
        // A row with a negative nice value, -10, still parses.
        assertEquals("0:07.18", output.get(1).orElseThrow().getTime());
        // Lookup is by the exact PID, so 12 does not match 12437.
        assertTrue(output.get(12).isEmpty());
    }
}
