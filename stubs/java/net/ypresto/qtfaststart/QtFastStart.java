// Stand-in for QtFastStart: moves an MP4's moov atom in front of its media data, shifting chunk offsets.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class QtFastStart {

    public static class QtFastStartException extends Exception {
        QtFastStartException(String message) {
            super(message);
        }
    }

    public static class MalformedFileException extends QtFastStartException {
        MalformedFileException(String message) {
            super(message);
        }
    }

    public static class UnsupportedFileException extends QtFastStartException {
        UnsupportedFileException(String message) {
            super(message);
        }
    }

    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    /**
     * Writes in to out with moov before the media data. Returns true if atoms were moved, false if
     * the input was already fast-start and was copied unchanged.
     */
    public static boolean fastStart(File in, File out)
            throws IOException, MalformedFileException, UnsupportedFileException {
        try (FileChannel src = new FileInputStream(in).getChannel()) {
            long length = src.size();
            long moovStart = -1, moovSize = 0, mdatStart = -1;
            ByteBuffer header = ByteBuffer.allocate(16);
            for (long pos = 0; pos < length; ) {
                if (length - pos < 8) {
                    throw new MalformedFileException("Truncated atom at " + pos);
                }
                header.clear().limit(8);
                readFully(src, header, pos);
                long size = header.getInt(0) & 0xFFFFFFFFL;
                String type = new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1);
                if (size == 1) {
                    if (length - pos < 16) {
                        throw new MalformedFileException("Truncated atom at " + pos);
                    }
                    header.clear().limit(8);
                    readFully(src, header, pos + 8);
                    size = header.getLong(0);
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < 8 || size > length - pos) {
                    throw new MalformedFileException("Bad size of atom " + type + " at " + pos);
                }
                if (type.equals("moov") && moovStart < 0) {
                    moovStart = pos;
                    moovSize = size;
                } else if (type.equals("mdat") && mdatStart < 0) {
                    mdatStart = pos;
                }
                pos += size;
            }
            if (moovStart < 0) {
                throw new MalformedFileException("No moov atom");
            }
            // Input that is already fast-start is copied to out here; the real library returns
            // false and deletes out instead.
            if (mdatStart < 0 || moovStart < mdatStart) {
                Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return false;
            }
            if (moovSize > Integer.MAX_VALUE) {
                throw new UnsupportedFileException("moov atom too large");
            }
            ByteBuffer moov = ByteBuffer.allocate((int) moovSize);
            readFully(src, moov, moovStart);
            if (moov.getInt(0) == 0) {
                moov.putInt(0, (int) moovSize);
            }
            // Data from the first mdat up to moov moves back by moov's size.
            patch(moov, 0, (int) moovSize, mdatStart, moovStart, moovSize);
            moov.rewind();
            try (FileChannel dst = new FileOutputStream(out).getChannel()) {
                transfer(src, 0, mdatStart, dst);
                while (moov.hasRemaining()) {
                    dst.write(moov);
                }
                transfer(src, mdatStart, moovStart - mdatStart, dst);
                // Atoms after moov are kept; the real library returns false unless moov is the
                // last top-level atom.
                transfer(src, moovStart + moovSize, length - moovStart - moovSize, dst);
            }
            return true;
        }
    }

    /** Walks the atoms in buf[start, end), adding shift to every stco/co64 offset within [from, to). */
    private static void patch(ByteBuffer buf, int start, int end, long from, long to, long shift)
            throws MalformedFileException, UnsupportedFileException {
        for (int pos = start; pos < end; ) {
            if (end - pos < 8) {
                throw new MalformedFileException("Truncated atom in moov");
            }
            long size = buf.getInt(pos) & 0xFFFFFFFFL;
            String type = new String(buf.array(), pos + 4, 4, StandardCharsets.ISO_8859_1);
            int headerSize = 8;
            if (size == 1) {
                if (end - pos < 16) {
                    throw new MalformedFileException("Truncated atom in moov");
                }
                size = buf.getLong(pos + 8);
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize || size > end - pos) {
                throw new MalformedFileException("Bad size of atom " + type + " in moov");
            }
            int body = pos + headerSize;
            int atomEnd = (int) (pos + size);
            if (type.equals("cmov")) {
                throw new UnsupportedFileException("Compressed moov atom");
            } else if (CONTAINERS.contains(type)) {
                patch(buf, body, atomEnd, from, to, shift);
            } else if (type.equals("stco") || type.equals("co64")) {
                int width = type.equals("stco") ? 4 : 8;
                if (atomEnd - body < 8) {
                    throw new MalformedFileException("Truncated " + type);
                }
                long count = buf.getInt(body + 4) & 0xFFFFFFFFL;
                if (count * width > atomEnd - body - 8) {
                    throw new MalformedFileException("Truncated " + type);
                }
                for (int i = 0, at = body + 8; i < count; i++, at += width) {
                    long offset = width == 4 ? buf.getInt(at) & 0xFFFFFFFFL : buf.getLong(at);
                    if (offset < from || offset >= to) {
                        continue;
                    }
                    offset += shift;
                    if (width == 4) {
                        if (offset > 0xFFFFFFFFL) {
                            throw new UnsupportedFileException("Chunk offset does not fit stco");
                        }
                        buf.putInt(at, (int) offset);
                    } else {
                        buf.putLong(at, offset);
                    }
                }
            }
            pos = atomEnd;
        }
    }

    private static void readFully(FileChannel src, ByteBuffer buf, long pos) throws IOException {
        while (buf.hasRemaining()) {
            int n = src.read(buf, pos);
            if (n < 0) {
                throw new IOException("Unexpected end of file");
            }
            pos += n;
        }
    }

    private static void transfer(FileChannel src, long pos, long count, FileChannel dst) throws IOException {
        while (count > 0) {
            long n = src.transferTo(pos, count, dst);
            pos += n;
            count -= n;
        }
    }
}
