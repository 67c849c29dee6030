/*
 * Holds the public suffix rules and their exceptions as two byte arrays loaded from a gzipped
 * resource and searches them without building strings. readTheList fills both arrays and then
 * opens readCompleted, so code that waits on that latch finds them set; findMatchedRule
 * binary-searches one array for the rule matching a hostname given as byte labels.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicSuffixDatabase {
    public static final byte[] WILDCARD_BYTE = {42};
    public static final String[] EMPTY_RULES = new String[0];
    public static final String[] WILDCARD_RULE = {"*"};

    /**
     * The singleton instance.
     */
    public static final PublicSuffixDatabase INSTANCE = new PublicSuffixDatabase();

    public byte[] publicSuffixListBytes;
    public byte[] exceptionListBytes;

    public final AtomicBoolean listRead = new AtomicBoolean(false);
    public final CountDownLatch readCompleted = new CountDownLatch(1);

    /**
     * Binary searches the newline-separated rules for the one that matches the labels
     * starting at {@code labelIndex}, or returns null if none does.
     */
    public static String findMatchedRule(byte[] rules, byte[][] labels, int labelIndex) {
        // Searches the half-open byte range from pos to limit; rules must be sorted by unsigned
        // bytes and each must end with '\n', or the scans below run off the array.
        int limit = rules.length;
        int pos = 0;
        while (pos < limit) {
            // Move back to the start of the rule around the midpoint.
            int start;
            // For "com\nnet\n", pos 0 and limit 8 give midpoint 4; scanning back stops at the '\n'
            // at index 3, so start becomes 4, and the end scan stops at 7, giving the rule "net"
            // of length 3.
            for (start = (pos + limit) / 2; start > -1 && rules[start] != '\n'; start--) {
            }
            start++;

            // Find the '\n' that ends this rule.
            int end;
            int offset = 1;
            while (true) {
                end = start + offset;
                if (rules[end] == '\n') {
                    break;
                }
                offset++;
            }
            int ruleLength = end - start;

            int ruleLabelIndex = labelIndex;
            int expectDot = 0;
            int hostnameCharacter = 0;
            int ruleCharacter = 0;
            int result;
            while (true) {
                int hostnameByte;
                if (expectDot != 0) {
                    // Consecutive labels are joined by a dot.
                    hostnameByte = '.';
                    expectDot = 0;
                } else {
                    // Read from the hostname.
                    hostnameByte = labels[ruleLabelIndex][hostnameCharacter] & 0xff;
                }

                // Masking with 0xff compares bytes as unsigned, matching the sort order; a
                // positive result means the hostname sorts after this rule.
                result = hostnameByte - (rules[start + ruleCharacter] & 0xff);
                if (result != 0) break;

                ruleCharacter++;
                hostnameCharacter++;
                if (ruleCharacter == ruleLength) break;

                if (labels[ruleLabelIndex].length != hostnameCharacter) continue;

                if (ruleLabelIndex == labels.length - 1) break;
                ruleLabelIndex++;
                expectDot = 1;
                // Set to -1 so the increment after the dot is compared brings it to 0, the first
                // byte of the next label.
                hostnameCharacter = -1;
            }

            if (result >= 0) {
                if (result > 0) {
                    pos = end + 1;
                    continue;
                }
                // All compared bytes match; compare the bytes left on both sides.
                int ruleBytesLeft = ruleLength - ruleCharacter;
                int hostnameBytesLeft = labels[ruleLabelIndex].length - hostnameCharacter;
                for (ruleLabelIndex++; ruleLabelIndex < labels.length; ruleLabelIndex++) {
                    hostnameBytesLeft += labels[ruleLabelIndex].length;
                }
                // More hostname bytes left means the hostname sorts after the rule, so the search
                // moves right; equal counts are a match, and fewer fall through to move left.
                if (hostnameBytesLeft >= ruleBytesLeft) {
                    if (hostnameBytesLeft <= ruleBytesLeft) {
                        return new String(rules, start, ruleLength, Util.UTF_8);
                    }
                    pos = end + 1;
                    continue;
                }
            }
            // Points limit at the '\n' before this rule, dropping the rule and everything after it
            // from the range.
            limit = start - 1;
        }
        return null;
    }

    /**
     * Reads the rule bytes and the exception bytes from the bundled resource and,
     * once both are stored, counts down {@link #readCompleted}.
     */
    public final void readTheList() throws EOFException {
        InputStream resource = PublicSuffixDatabase.class.getResourceAsStream("publicsuffixes.gz");

        // A missing resource returns before the latch counts down, so waiters on readCompleted
        // stay blocked; an exception while reading also skips the countdown.
        if (resource == null) {
            return;
        }

        byte[] publicSuffixListBytes;
        byte[] exceptionListBytes;
        SourceOptions options = new SourceOptions();
        SocketSource socketSource = new SocketSource(resource, options);
        GzipSourceReader gzipSource = new GzipSourceReader(socketSource);
        DataSourceReader dataSource = new DataSourceReader(gzipSource);
        try {
            // The stream holds an int length followed by that many rule bytes, then a second
            // length and the exception bytes, in that order.
            int totalBytes = dataSource.readInt();
            publicSuffixListBytes = new byte[totalBytes];
            dataSource.readFully(publicSuffixListBytes);

            totalBytes = dataSource.readInt();
            exceptionListBytes = new byte[totalBytes];
            dataSource.readFully(exceptionListBytes);
        } finally {
            Util.closeQuietly(dataSource);
        }

        // Both fields are set in one block on this, so a reader synchronizing on this sees them
        // together; the latch counts down only after that.
        synchronized (this) {
            this.publicSuffixListBytes = publicSuffixListBytes;
            this.exceptionListBytes = exceptionListBytes;
        }
        readCompleted.countDown();
    }

}
