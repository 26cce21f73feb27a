/*
 * Stand-in helper for the on-device text recognizers (Firebase ML Vision, ML Kit): hands the
 * bitmap on to Debian's tesseract and reads its TSV output back as text blocks.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the bitmap as a temporary PNG, runs the tesseract command with TSV output and collects
 * each non-empty word into the block with the same page and block numbers. Blocks left without
 * words are dropped, and a nonzero exit throws IOException.
 */
public final class Tesseract {

    /** One block of text and where it lies in the image. */
    public static final class Block {
        public final StringBuilder text = new StringBuilder();
        public Rect box;
    }

    private Tesseract() {}

    public static List<Block> read(Bitmap bitmap) throws IOException, InterruptedException {
        File image = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Map<String, Block> blocks = new LinkedHashMap<>();
            String lastLine = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block par line word left top width height conf text
                    String[] f = row.split("\t", -1);
                    if (f.length < 12 || !f[0].matches("\\d+")) continue;
                    int level = Integer.parseInt(f[0]);
                    int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                    String key = f[1] + "." + f[2];
                    if (level == 2) {
                        Block block = new Block();
                        block.box = box;
                        blocks.put(key, block);
                    } else if (level == 5 && !f[11].trim().isEmpty() && blocks.containsKey(key)) {
                        Block block = blocks.get(key);
                        String line = key + "." + f[3] + "." + f[4];
                        if (block.text.length() > 0) block.text.append(line.equals(lastLine) ? " " : "\n");
                        block.text.append(f[11].trim());
                        lastLine = line;
                    }
                }
            }
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            List<Block> result = new ArrayList<>();
            for (Block block : blocks.values()) {
                if (block.text.length() > 0) result.add(block);
            }
            return result;
        } finally {
            image.delete();
        }
    }
}
