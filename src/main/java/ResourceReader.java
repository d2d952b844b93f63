/*
 * Reads named entries from a packed resource file. The layout is a 15-byte header (one ignored
 * byte, entry count, transform mode, key, and start and end indices), then one table row per entry
 * (32 UTF-16 name characters, an int size and a long offset from the start of the file), then the
 * entry data. open, readEntry and close share the parsed table and the dataPos cursor, so they
 * must be called in that order on one stream. loadEntry does the same for a single entry with
 * local state only. readTextFile and readLine read plain UTF-8 resources. Errors are printed and
 * produce null or an empty string.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    private int recordCount;
    /**
     * Together with encryptionKey, startIndex and endIndex, selects how readEntry changes a byte
     * range after reading it.
     */
    private byte encryptionMode;
    private byte encryptionKey;
    private int startIndex;
    private int endIndex;
    private char[][] names;
    private int[] sizes;
    private long[] offsets;
    /**
     * Current stream position, counted from the start of the file, so that readEntry can skip
     * forward to an entry's offset.
     */
    private long dataPos;

    public final DataInputStream open(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(is);
        try {
            // The first header byte is read and discarded.
            stream.readByte();
            recordCount = stream.readInt();
            encryptionMode = stream.readByte();
            encryptionKey = stream.readByte();
            startIndex = stream.readInt();
            endIndex = stream.readInt();
            names = new char[recordCount][32];
            sizes = new int[recordCount];
            offsets = new long[recordCount];
            for (int row = 0; row < recordCount; row++) {
                for (int col = 0; col < names[row].length; col++) {
                    names[row][col] = stream.readChar();
                }
                sizes[row] = stream.readInt();
                offsets[row] = stream.readLong();
            }
            // 15-byte header followed by 76-byte table entries
            dataPos = 15 + 76 * recordCount;
        } catch (Exception ex) {
            // On a failure the stream is still returned, with the table only partly filled.
            ex.printStackTrace();
        }
        return stream;
    }

    /**
     * Clears the shared table and cursor so a later readEntry finds nothing until open is called
     * again.
     */
    public final void close(DataInputStream stream) {
        recordCount = 0;
        encryptionMode = 0;
        encryptionKey = 0;
        names = null;
        sizes = null;
        offsets = null;
        dataPos = 0L;
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final byte[] readEntry(DataInputStream stream, String name) {
        byte[] data = null;
        try {
            int found = -1;
            for (int index = 0; index < recordCount; index++) {
                // trim removes padding characters at or below space, including NUL, from the fixed
                // 32-character name.
                String entryName = new String(names[index]).trim();
                if (entryName.equals(name)) {
                    found = index;
                    break;
                }
            }
            if (found != -1) {
                // A stream can only skip forward, so entries must be requested in increasing
                // offset order between open and close.
                stream.skip(offsets[found] - dataPos);
                data = new byte[sizes[found]];
                stream.readFully(data, 0, data.length);
                // Moves the cursor to the end of this entry, ready for the next skip.
                dataPos = offsets[found] + data.length;
                // Bytes from startIndex up to endIndex, clamped to the data, are changed: mode 1
                // subtracts the key and mode 2 adds it, wrapping as bytes. Other modes leave the
                // data unchanged. Example: mode 1, key 3 turns 10 into 7.
                if (encryptionMode != 0) {
                    int start = startIndex;
                    int end = endIndex;
                    if (start < 0) start = 0;
                    if (end > data.length) end = data.length;
                    for (int k = start; k < end; k++) {
                        switch (encryptionMode) {
                            case 1:
                                data[k] = (byte) (data[k] - encryptionKey);
                                break;
                            case 2:
                                data[k] = (byte) (data[k] + encryptionKey);
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Opens the resource, parses the header and table into locals, and returns one entry's bytes
     * after the same byte-range change, or null when the name is absent.
     */
    public final byte[] loadEntry(String path, String entryName) {
        InputStream is = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(is);
        byte[] data = null;
        try {
            stream.readByte();
            int count = stream.readInt();
            byte mode = stream.readByte();
            byte key = stream.readByte();
            int start = stream.readInt();
            int end = stream.readInt();
            char[][] nameTable = new char[count][32];
            int[] sizeTable = new int[count];
            long[] offsetTable = new long[count];
            for (int row = 0; row < count; row++) {
                for (int col = 0; col < nameTable[row].length; col++) {
                    nameTable[row][col] = stream.readChar();
                }
                sizeTable[row] = stream.readInt();
                offsetTable[row] = stream.readLong();
            }
            long dataStart = 15 + count * 76;
            int found = -1;
            for (int index = 0; index < count; index++) {
                String name = new String(nameTable[index]).trim();
                if (name.equals(entryName)) {
                    found = index;
                    break;
                }
            }
            if (found != -1) {
                stream.skip(offsetTable[found] - dataStart);
                data = new byte[sizeTable[found]];
                stream.readFully(data, 0, data.length);
                if (mode != 0) {
                    int from = start;
                    int to = end;
                    if (from < 0) from = 0;
                    if (to > data.length) to = data.length;
                    for (int k = from; k < to; k++) {
                        switch (mode) {
                            case 1:
                                data[k] = (byte) (data[k] - key);
                                break;
                            case 2:
                                data[k] = (byte) (data[k] + key);
                                break;
                        }
                    }
                }
            }
            // The stream is closed only on the success path.
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the whole resource decoded as UTF-8, or the empty string when the resource is
     * missing or reading fails.
     */
    public final String readTextFile(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = "";
        byte[] buf = new byte[255];
        int count = 0;
        InputStream is = getClass().getResourceAsStream(path);
        try {
            if (is != null) {
                // A read returning 0 or -1 ends the loop.
                while ((count = is.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, count);
                }
                byte[] bytes = out.toByteArray();
                is.close();
                return new String(bytes, "UTF-8");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Returns line number line, counting from 0 and split at newline bytes, decoded as UTF-8 and
     * trimmed. A line past the end of the file gives the empty string.
     */
    public final String readLine(String path, int line) {
        String text = "";
        InputStream is = getClass().getResourceAsStream(path);
        boolean done = false;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int newlines = 0;
        int ch = 0;
        try {
            if (is != null) {
                // Consumes bytes until line newlines have been read or the stream ends.
                if (line != 0) {
                    while (!done) {
                        if ((ch = is.read()) == -1) {
                            done = true;
                        } else if (ch == '\n') {
                            newlines++;
                        }
                        if (newlines == line) {
                            done = true;
                        }
                    }
                }
                boolean finished = false;
                while (!finished) {
                    if ((ch = is.read()) == -1) {
                        finished = true;
                    } else if (ch == '\n') {
                        finished = true;
                    } else {
                        // Bytes are collected raw and decoded together, so multi-byte UTF-8
                        // characters stay intact.
                        buf.write(ch);
                    }
                }
                // trim removes the '\r' of a CRLF line end.
                text = new String(buf.toByteArray(), "UTF-8");
                text = text.trim();
                is.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }
}
