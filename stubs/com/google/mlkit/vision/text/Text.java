/*
 * Stand-in for ML Kit (not runnable on the JVM):  recognised text, as blocks read by standin.Tesseract.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import standin.Tesseract;

public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    Text(List<Tesseract.Block> read) {
        for (Tesseract.Block block : read) blocks.add(new TextBlock(block));
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final Tesseract.Block block;

        TextBlock(Tesseract.Block block) {
            this.block = block;
        }

        public String getText() {
            return block.text.toString();
        }

        public Rect getBoundingBox() {
            return block.box;
        }
    }
}
