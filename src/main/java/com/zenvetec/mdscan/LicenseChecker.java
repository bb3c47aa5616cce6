/*
 * Keeps a per-device license file and checks it. saveLicenseFile and isLicensed both build a short
 * file name from the first 11 characters of the encoded ANDROID_ID. saveLicenseFile writes the
 * encoded FeatureGate.expectedLicense under that name. isLicensed reads it back, decodes it with
 * decodeLicense and compares it with the same expected text. When nothing matches, the result
 * depends on FeatureGate.paymentType.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LicenseChecker {

    /**
     * Re-runs isLicensed only under PROMOCODE_PAYMENT; any other payment type gives false.
     */
    private boolean checkPromoPayment(Activity activity, int requestId){
        if((FeatureGate.paymentType == FeatureGate.PaymentType.PROMOCODE_PAYMENT)) {
            return isLicensed(activity, requestId);
        }
        return false;
    }

    // Base64 of a 4-byte little-endian length followed by the gzipped text
    private String encodeLicense(String license)
            throws IOException {
        // The prefix holds license.length(), the char count, while the body is the gzipped bytes
        // from getBytes(). For a 16-character id the prefix is 10 00 00 00.
        byte[] lenByte = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(license.length()).array();

        ByteArrayOutputStream out = new ByteArrayOutputStream(license.length());
        GZIPOutputStream gzout = new GZIPOutputStream(out);
        gzout.write(license.getBytes());
        gzout.close();
        out.close();

        // Each out.toByteArray() call returns a new copy whose length is the compressed size,
        // placed after the 4 prefix bytes.
        byte[] output = new byte[out.toByteArray().length + 4];
        System.arraycopy(lenByte, 0, output, 0, 4);
        System.arraycopy(out.toByteArray(), 0, output, 4, out.toByteArray().length);

        return Base64.encode(output);

    }

    /**
     * Skips the 4-byte length prefix without reading it and inflates the rest one byte at a time
     * until read returns -1, decoding the bytes as UTF-8. Input of 4 bytes or fewer gives an empty
     * string, and bad Base64 or gzip data throws.
     */
    public static String decodeLicense(String license)
            throws Base64DecoderException, IOException {
        byte[] zipped = Base64.decode(license);

        if (zipped.length > 4) {
            GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(zipped, 4, zipped.length - 4));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int res = 0;
            while (res != -1) {
                res = gzin.read();
                if (res != -1)
                    out.write(res);
            }
            gzin.close();
            out.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        return "";
    }

    /**
     * Writes the same encoded license twice: to the dot-prefixed name under getFilesDir() through
     * Utils.writeStringToFile, and to the name without the dot through openFileOutput in private
     * mode. Any failure, including a null ANDROID_ID, is swallowed.
     */
    public void saveLicenseFile(Context context){
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            String short_name = encodeLicense(androidId);
            short_name = short_name.substring(0, Math.min(short_name.length(), 11));
            String filename = context.getFilesDir().toString() + "/." + Utils.normalizeFName(short_name);
            String license = encodeLicense(FeatureGate.expectedLicense);
            Utils.writeStringToFile(license, filename);

            FileOutputStream fos = context.openFileOutput(Utils.normalizeFName(short_name), Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(license);
            osw.close();
            fos.close();

        } catch(Throwable err){
            return;
        }

    }

    /**
     * Tries the dot-prefixed file first, then the one without the dot, read line by line with \r\n
     * appended to each line. If both are empty, checkPromoPayment decides. Exceptions from reading
     * or decoding, such as openFileInput finding no file, drop through to the checks after the
     * catch.
     */
    public boolean isLicensed(Activity activity, int requestId){

        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {

            String short_name = encodeLicense(androidId);
            short_name = short_name.substring(0, Math.min(short_name.length(), 11));

            String filename = activity.getFilesDir().toString() + "/." + Utils.normalizeFName(short_name);
            String license = Utils.readStringFromFile(filename);

            if (license.length() == 0) {
                FileInputStream fis = activity.openFileInput(Utils.normalizeFName(short_name));
                if (fis != null) {
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line + "\r\n");
                    }
                    fis.close();
                    license = sb.toString();
                }
                if (license.length() == 0)
                    return checkPromoPayment(activity, requestId);
            }
            // The stored text must decode to exactly FeatureGate.expectedLicense.
            if (decodeLicense(license).equals(FeatureGate.expectedLicense)) {
                return true;
            }

        } catch(Throwable err){
        }

        if((FeatureGate.paymentType == FeatureGate.PaymentType.PROMOCODE_PAYMENT))
            return false;
        return checkPromoPayment(activity, requestId);

    }

}
