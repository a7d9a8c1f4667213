/*
 * Demonstrates AES encryption of a short typed message with a freshly generated random key, then
 * decrypts the result back and shows both. An integer `step` drives the flow: it is 0 until the
 * input exceeds 4 bytes, 1 once encryption is enabled, and 2 after encrypting, when only decrypt
 * acts. The `text` field carries the hex IV-plus-ciphertext from encrypt to decrypt and is then
 * replaced by the recovered plaintext. The hex helpers convert between bytes and the strings shown
 * on screen.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Test custom view
public class TextTestActi extends Activity {

    /**
     * Static, so it is shared across instances and replaced on every encryption; decrypt uses
     * whichever key was generated last.
     */
    private static String key;
    private EditText messageInput;
    /**
     * Holds hex IV plus ciphertext after encrypt, then the decrypted plaintext.
     */
    private String text;

    Button encryptButton;
    Button decryptButton;
    TextView titleView;
    TextView inputLabel;
    TextView encryptLabel;
    TextView decryptLabel;
    TextView encryptedView;
    TextView decryptedView;

    /**
     * Values are 0 (waiting for input), 1 (ready to encrypt) and 2 (encrypted).
     */
    int step;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.texttestacti);

        // Buttons
        encryptButton = (Button)findViewById(R.id.TextSecondBtn);
        decryptButton = (Button)findViewById(R.id.TextThirdBtn);

        // Text views
        titleView = (TextView)findViewById(R.id.TextViewTitle);
        inputLabel = (TextView)findViewById(R.id.TextViewRec);
        encryptLabel = (TextView)findViewById(R.id.TextViewEnc);
        decryptLabel = (TextView)findViewById(R.id.TextViewDec);
        encryptedView = (TextView)findViewById(R.id.encMsg);
        decryptedView = (TextView)findViewById(R.id.decMsg);

        encryptedView.setBackgroundColor(Color.WHITE);
        decryptedView.setBackgroundColor(Color.WHITE);
        encryptedView.setTextColor(Color.RED);
        decryptedView.setTextColor(Color.BLACK);

        step = 0;

        // Set up EditText listener
        messageInput = (EditText)findViewById(R.id.editMsg);

        final class InputWatcher implements TextWatcher {
            EditText messageInput;
            /**
             * Captured in `beforeTextChanged` so `afterTextChanged` can restore the last accepted
             * text.
             */
            String previous;
            public InputWatcher(EditText editText) {
                messageInput = editText;
            }
            public final void afterTextChanged(Editable s) {
                // Revert input longer than 208 bytes
                if (s.toString().getBytes().length > 208)
                    messageInput.setText(previous);
                else if (s.toString().getBytes().length > 4)
                    if (step == 0) {
                        step = 1;
                        encryptButton.setEnabled(true);
                        encryptLabel.setText(getResources().getString(R.string.customtext_enc));
                    } else if (step >= 2) {
                        // After encryption, any further edit locks the field and hides the soft
                        // keyboard.
                        messageInput.setClickable(false);
                        messageInput.setFocusable(false);
                        final InputMethodManager inputManager;
                        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        IBinder binder = messageInput.getWindowToken();
                        inputManager.hideSoftInputFromWindow(binder, 0);
                    }
            }
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }
        InputWatcher watcher = new InputWatcher(messageInput);
        messageInput.addTextChangedListener(watcher);

        encryptButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (step == 0)
                    return;
                if (step == 1) {
                    step = 2;
                    encryptButton.setEnabled(false);
                    String plain = messageInput.getText().toString();
                    // A new key for each encryption, so earlier ciphertexts cannot be decrypted
                    // later.
                    generateKey();
                    try {
                        // `encrypt` returns "encryption error" on failure, and that string is
                        // shown and later decrypted.
                        text = encrypt(plain);
                    } catch (Exception e) {}
                    messageInput.setCursorVisible(false);
             		messageInput.setMovementMethod(null);
             		encryptLabel.setText(getResources().getString(R.string.customtext_enc_info));
             		encryptedView.setText(text);
                    decryptButton.setEnabled(true);
                    inputLabel.setText(getResources().getString(R.string.customtext_testsentence));
                    decryptLabel.setText(getResources().getString(R.string.customtext_dec_info));
                }
            }
        });

        decryptButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
               if (step == 0)
                    return;
                if (step == 1)
                    return;
                if (step == 2) {
                    try {
                        // `step` stays at 2, but both buttons are disabled next, so only one round
                        // trip is possible.
                        text = decrypt(text);
                        decryptedView.setText(text);
                    } catch (Exception e) {}
                    encryptButton.setEnabled(false);
                    decryptButton.setEnabled(false);
                }
            }
        });

        // Both buttons start disabled; the input watcher enables encrypt at step 1.
        step = 0;
        encryptButton.setEnabled(false);
        encryptButton.setText(getResources().getString(R.string.customview_enc));
        decryptButton.setEnabled(false);
        decryptButton.setText(getResources().getString(R.string.customview_dec));

        titleView.setText(getResources().getString(R.string.customtext_test_text));
        inputLabel.setText(getResources().getString(R.string.customtext_test_input));
        encryptLabel.setText(getResources().getString(R.string.customview_enc));
        decryptLabel.setText(getResources().getString(R.string.customview_dec));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A 32-character key gives 32 bytes, so AES-256. The characters are the hex of 16 random
     * bytes.
     */
    private static void generateKey() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        key = bytesToHex(random);
    }

    private String encrypt(String plain) throws Exception {
        String ciphertext = "encryption error";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            // CBC with a random IV, which goes in front of the ciphertext. encrypt and decrypt must
            // use the same transformation.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is passed in encrypt mode, so the provider generates a random one, read back
            // with `getIV`.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(plain.getBytes());
            // The layout is 32 hex characters of IV followed by the ciphertext; a 5-byte plaintext
            // pads to 16 bytes, giving 64 hex characters in all.
            ciphertext = bytesToHex(cipher.getIV()) + bytesToHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciphertext;
    }

    private String decrypt(String cipherText) throws Exception {
        String plaintext = "decryption error";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            byte[] bytes = hexToBytes(cipherText);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV that `encrypt` placed in front.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(bytes, 0, 16));
            byte[] decrypted;
            // The rest, `length - 16` bytes from offset 16, is the ciphertext.
            decrypted = cipher.doFinal(bytes, 16, bytes.length - 16);
            plaintext = new String(decrypted);
        } catch (Exception e) {}
        return plaintext;
    }

    /**
     * Two hex characters make each byte, and null or empty input yields null. An odd length drops
     * the last character, and "0aff" decodes to {0x0a, (byte)0xff}.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] byteArray = null;
        if ((hex == null) || (hex.length() == 0))
            return byteArray;
        byteArray = new byte[hex.length() / 2];
        for (int i=0; i<byteArray.length; i++) {
            byteArray[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
        }
        return byteArray;
    }

    /**
     * Emits two lowercase hex digits per byte, padding values below 16 with a leading zero: 0x05
     * gives "05", and (byte)0xAB masks to 171, which gives "ab".
     */
    private static String bytesToHex(byte[] bytes) {
        int byteLength = 2;
        StringBuffer hexBuffer = new StringBuffer(bytes.length*byteLength);
        for (int i=0; i<bytes.length; i++) {
            if ((bytes[i] & 0xFF) < 16)
                hexBuffer.append("0");
            hexBuffer.append(Long.toString(bytes[i] & 0xFF, 16));
        }
        return hexBuffer.toString();
    }
}
