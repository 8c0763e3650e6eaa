package it.gear.mobilereplica.controller;

import android.util.Base64;

import it.gear.mobilereplica.utils.CRC8;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * QR filter controller.
 */
public class QRController {

    /**
     * Filter type.
     */
    public static final String OPEN_FILTER = "F:";
    public static final String ALARM_FILTER = "A:";

    /**
     * Use to validate filter qrcode.
     *
     * @param input : qrcode string.
     * @return query if compatible, else return previous input.
     */
    public static String validateFilterQRCode(String input) {
        String query;
        try {
            query = input;
            if (StringUtils.isNotEmpty(input)) {
                String tmpString = input.substring(0, input.length() - 1).trim();

                // Get crc long value
                CRC8 crc = new CRC8();
                long crc_long = crc.update_2(tmpString.getBytes("UTF-8")).getValue();
                // A zero value cannot be folded into the ASCII range
                if (crc_long == 0)
                    return query;
                // Control char must be in the ASCII range [65, 122]
                long crc_adapted = validateAsciiRange(crc_long);
                char control_crc = (char) crc_adapted;

                if (input.endsWith(String.valueOf(control_crc)) && StringUtils.startsWithAny(tmpString, OPEN_FILTER, ALARM_FILTER)) {
                    query = tmpString.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            query = null;
        }
        return query;
    }

    /**
     * Use to validate and decrypted document qrcode.
     *
     * @param input  : qrcode string.
     * @param docKey : document key.
     * @return milliseconds to expire if compatible, else return 0.
     */
    public static long validateDocumentsQRCode(String input, String docKey) {
        long mills = 0;
        try {
            if (StringUtils.isNotEmpty(input)) {
                // Generate key to decrypt document
                String encryptedInput = input;
                String keyTime = Common.md5(DataHolder.mUser + "mr");
                String keyTime5 = Common.md5(keyTime + "mr");
                String key5 = Common.md5(Common.md5(docKey + "mr") + "mr");

                // Decryption
                byte[] bytesInput = Base64.decode(encryptedInput, Base64.DEFAULT);
                String decriptedWithKey = Common.decryptAES(bytesInput, keyTime5);
                String decriptedWithKey5 = Common.decryptAES(bytesInput, key5);

                // Retrive milliseconds can be use document
                mills = isDecryptionValid(decriptedWithKey, false, true, keyTime, null);
                if (mills == 0) {
                    mills = isDecryptionValid(decriptedWithKey5, false, false, keyTime, null);
                    if (mills == 0) {
                        mills = isDecryptionValid(decriptedWithKey, true, true, keyTime, Common.md5(DataHolder.mUser + "mr" + DataHolder.mBaseUrl));
                        if (mills == 0)
                            mills = isDecryptionValid(decriptedWithKey5, true, false, keyTime, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mills;
    }

    /**
     * Used to verify if decrypted string is valid.
     *
     * @param decryptedResult        : decrypted string.
     * @param verifyDoubleDecryption : true if verify double decryption (expiry in hex minutes).
     * @param baseUrlMustContain     : true if the first field must match the expected key.
     * @param keyTime                : key expected in single decryption.
     * @param verifyBaseUrl          : key expected in double decryption.
     * @return milliseconds if string decrypted is valid, else return 0.
     */
    private static long isDecryptionValid(String decryptedResult, boolean verifyDoubleDecryption, boolean baseUrlMustContain, String keyTime, String verifyBaseUrl) {
        if (decryptedResult != null) {
            // Split result
            String[] firstDocumentDescrypted = decryptedResult.split("&");

            if (verifyDoubleDecryption) { // Double decryption
                // Check length
                if (firstDocumentDescrypted.length < 2)
                    return 0;

                // Check base url key
                if (!firstDocumentDescrypted[0].equals(verifyBaseUrl) && baseUrlMustContain)
                    return 0;

                // Retrieve milliseconds to expire
                return TimeUnit.MINUTES.toMillis(Long.parseLong(firstDocumentDescrypted[1].trim(), 16));
            } else { // Retrieve millisecond from one decrypt
                // Check length
                if (firstDocumentDescrypted.length < 3)
                    return 0;

                // Check time key and base url
                if ((!firstDocumentDescrypted[0].equals(keyTime) && baseUrlMustContain) || !DataHolder.mBaseUrl.contains(firstDocumentDescrypted[2].trim()))
                    return 0;

                // Retrieve milliseconds to expire
                return Long.valueOf(firstDocumentDescrypted[1].trim());
            }
        }
        return 0;
    }

    /**
     * Used to validate ascii key.
     *
     * @param crc_long : ascii key.
     * @return validated ascii key.
     */
    private static long validateAsciiRange(long crc_long) {
        double x;
        long crc_adapted = crc_long;

        // Fold the value until it falls inside [65, 122]
        while (crc_adapted < 65 || crc_adapted > 122) {
            if (crc_adapted > 122)
                crc_adapted >>= 1;

            x = 0;
            if (crc_adapted < 65) {
                long remainder = 65 % crc_adapted;
                x = Math.pow(remainder != 0 ? remainder : crc_adapted, 2);
            }
            crc_adapted = (long) (x + Double.valueOf(crc_adapted));
        }
        return crc_adapted;
    }
}
