/*
 * Reads a saved page image's EXIF MakerNote text and pulls three fields out of it: an initial
 * value, an optional four-corner border and an integer mode. The text is split on semicolons and
 * each part is matched by its "Initial:", "Border:" or "Mode:" prefix. The result counts as valid
 * only when an initial value was found.
 */
package com.zenvetec.mdscan;

import android.graphics.Point;

import exif.ExifReader;

    public class MakerNoteInfo {
        /**
         * Set only after parsing finishes without an exception and an "Initial:" part was seen.
         */
        private boolean valid = false;
        public int mode = 0;
        public Point[] border = null;
        public String initial;

        /**
         * Any failure is swallowed, whether reading the file, a missing number or a bad float.
         * Fields keep whatever was parsed before the failure, and valid stays false.
         */
        public MakerNoteInfo(String pageFile) {
            try {
                ExifReader ei = new ExifReader(pageFile);

                String makerNoteStr = ei.getAttribute("MakerNote");
                if (makerNoteStr == null) return;

                // Parts in any other form are ignored, and a later part with the same prefix
                // overwrites an earlier one.
                String [] mm = makerNoteStr.split(";");
                for(int i = 0; i < mm.length; i++){
                    if(mm[i].startsWith("Initial:")){
                        initial = mm[i].replace("Initial:", "");
                    } else if(mm[i].startsWith("Border:")){
                        String s = mm[i].replace("Border:", "");
                        if(s.equals("no")){
                            border = null;
                        } else {
                            // Expects eight comma-separated floats, x then y for each of four
                            // corners. Each is scaled by 10000 and truncated, so "0.25,0.5" gives
                            // the point (2500, 5000).
                            String [] pp = s.split(",");
                            border = new Point[4];
                            for (int k = 0; k < 4; k++){
                                border[k] = new Point((int)(Float.parseFloat(pp[2 * k]) * 10000.0f),
                                        (int)(Float.parseFloat(pp[2 * k + 1]) * 10000.0f));
                            }
                        }
                    } else if(mm[i].startsWith("Mode:")){
                        mode = Integer.parseInt(mm[i].replace("Mode:", ""));
                    }
                }


                if(initial != null) valid = true;
            } catch (Exception ignore) {
            }
        }

        boolean isValid(){
            return valid;
        }
    }
