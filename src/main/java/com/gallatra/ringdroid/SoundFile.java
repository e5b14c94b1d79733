package com.gallatra.ringdroid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A WAV or MP3 file the editor cuts: its length, and the writing of a part of it to a new file
 * (WAV: the PCM frames in range under a new RIFF header; MP3: the whole MPEG frames that start in
 * range, found by walking the frame headers after any ID3v2 tag).
 */
class SoundFile {
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    final File file;
    final boolean mp3;
    final String mimeType;
    double duration;
    // WAV: the fmt chunk and where the data chunk's bytes are.
    private byte[] fmt;
    private long dataOffset, dataSize;
    // The bytes of the part to write and its length in seconds.
    private long from, to;
    private double part;

    private SoundFile(File file, boolean mp3) {
        this.file = file;
        this.mp3 = mp3;
        mimeType = mp3 ? "audio/mpeg" : "audio/x-wav";
    }

    /** The sound of a .wav (PCM) or .mp3 file, or null for any other format. */
    static SoundFile open(File file) throws IOException {
        String name = file.getName().toLowerCase();
        SoundFile sound = new SoundFile(file, name.endsWith(".mp3"));
        if (!sound.mp3 && !name.endsWith(".wav")) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The empty range [0, 0) keeps no frame, so walk here gives only the length in
            // seconds.
            sound.duration = sound.mp3 ? sound.walk(in, 0, 0) : sound.readWav(in);
        }
        // A length of 0, from a file that is no PCM WAV or holds no whole MPEG frame, yields null.
        return sound.duration > 0 ? sound : null;
    }

    /** Finds the fmt and data chunks; returns the length in seconds, 0 when it is no PCM WAV. */
    private double readWav(RandomAccessFile in) throws IOException {
        if (in.length() < 12 || !chunkId(in, 0).equals("RIFF") || !chunkId(in, 8).equals("WAVE")) {
            return 0;
        }
        // Stops at the first data chunk after fmt; a data chunk seen before fmt is stepped over.
        for (long pos = 12; pos + 8 <= in.length() && dataOffset == 0; ) {
            String id = chunkId(in, pos);
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) {
                fmt = new byte[(int) size];
                in.readFully(fmt);
            } else if (id.equals("data") && fmt != null) {
                dataOffset = pos + 8;
                // Held to the bytes the file has, so a declared size past the end of a cut-short
                // file reads only those.
                dataSize = Math.min(size, in.length() - dataOffset);
            }
            // Chunks are padded to an even length: a 7-byte chunk takes 8 + 7 + 1 = 16 bytes.
            pos += 8 + size + (size & 1);
        }
        int format = dataOffset == 0 ? 0 : fmtValue(0, 2);
        // Format tags 1 (PCM), 3 (IEEE float) and 0xFFFE (extensible) are accepted; 0 means no
        // data chunk was found.
        if (format != 1 && format != 3 && format != 0xFFFE) {
            return 0;
        }
        // Bytes over block align give frames, frames over the sample rate give seconds: 40000
        // bytes, block 1, 8000 Hz is 5 s.
        return (double) (dataSize / fmtValue(12, 2)) / fmtValue(4, 4);
    }

    private static String chunkId(RandomAccessFile in, long pos) throws IOException {
        byte[] id = new byte[4];
        in.seek(pos);
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    private int fmtValue(int offset, int bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
        return bytes == 2 ? buffer.getShort(offset) & 0xFFFF : buffer.getInt(offset);
    }

    /**
     * Walks the MPEG audio frames (layer III) from after any ID3v2 tag, keeping in from, to and
     * part the whole frames that start in [start, end); returns the file's length in seconds.
     */
    private double walk(RandomAccessFile in, double start, double end) throws IOException {
        long pos = 0, length = in.length();
        byte[] tag = new byte[10];
        if (length >= 10) {
            in.seek(0);
            in.readFully(tag);
            if (tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
                // The tag size is synchsafe, 7 bits per byte, after a 10-byte header, plus 10 more
                // when the footer flag is set: size bytes 0, 0, 0, 20 put the first frame at 30.
                pos = 10 + ((tag[5] & 0x10) != 0 ? 10 : 0) + ((tag[6] & 0x7F) << 21 | (tag[7] & 0x7F) << 14
                        | (tag[8] & 0x7F) << 7 | (tag[9] & 0x7F));
            }
        }
        double time = 0;
        from = to = -1;
        part = 0;
        while (pos + 4 <= length) {
            in.seek(pos);
            int header = in.readInt();
            int version = (header >>> 19) & 3, kbps = (header >>> 12) & 15, rate = (header >>> 10) & 3;
            // Needs the 11 sync bits, a version other than the reserved 1, layer III, a bitrate
            // index other than free (0) or bad (15), and a rate index other than the reserved 3.
            if ((header >>> 21) != 0x7FF || version == 1 || ((header >>> 17) & 3) != 1 || kbps == 0 || kbps == 15
                    || rate == 3) {
                pos++; // not a frame header: look for the next one
                continue;
            }
            // MPEG-2 (version 2) halves and MPEG-2.5 (version 0) quarters the MPEG-1 rate.
            rate = RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = version == 3 ? 1152 : 576;
            // Multiplying before dividing keeps the fraction: 1152 / 8 * 128 * 1000 / 44100 = 417,
            // plus 1 when the padding bit is set.
            int size = samples / 8 * (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[kbps] * 1000 / rate + ((header >>> 9) & 1);
            if (pos + size > length) {
                // A frame cut short at the end of the file ends the walk and is not counted.
                break;
            }
            // A frame is kept by its start time only, so the part may run past end by up to one
            // frame.
            if (time >= start && time < end) {
                from = from < 0 ? pos : from;
                to = pos + size;
                part += (double) samples / rate;
            }
            time += (double) samples / rate;
            pos += size;
        }
        return time;
    }

    /** Writes the part from start to end (seconds) to out; returns the part's length in seconds. */
    double write(double start, double end, File out) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            if (mp3) {
                walk(in, start, end);
            } else {
                int block = fmtValue(12, 2), rate = fmtValue(4, 4);
                long frames = dataSize / block;
                // Seconds round to the nearest frame and are held to the data: 1 s at 8000 Hz is
                // frame 8000.
                long first = Math.min(Math.round(start * rate), frames), last = Math.min(Math.round(end * rate), frames);
                from = dataOffset + first * block;
                to = dataOffset + last * block;
                part = (double) (last - first) / rate;
                int pad = fmt.length & 1;
                ByteBuffer header = ByteBuffer.allocate(28 + fmt.length + pad).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size counts what follows it: 4 for WAVE, 8 + fmt + pad, 8 + data; fmt
                // 16 and data 16000 give 16036.
                header.put("RIFF".getBytes("US-ASCII")).putInt((int) (20 + fmt.length + pad + to - from))
                        .put("WAVEfmt ".getBytes("US-ASCII")).putInt(fmt.length).put(fmt).position(20 + fmt.length + pad);
                header.put("data".getBytes("US-ASCII")).putInt((int) (to - from));
                os.write(header.array());
            }
            byte[] buffer = new byte[65536];
            in.seek(from);
            for (long left = to - from; left > 0; ) {
                // read may return fewer bytes than asked, so the loop counts what came.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                os.write(buffer, 0, n);
                left -= n;
            }
        }
        return part;
    }
}
