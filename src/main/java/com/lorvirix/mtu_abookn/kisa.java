package com.lorvirix.mtu_abookn;

import android.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;

/**
 * KISA SEED encryption of the client-type cookie: SEED in CBC mode with PKCS#7 padding.
 */
public class kisa {
	private static final byte[] KEY = "mtu_abookn_seedk".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "mtu_abookn_seedv".getBytes(StandardCharsets.US_ASCII);

	/** Returns the text encrypted, in Base64 without line breaks so that it fits a cookie value. */
	public String sencrypt(String str) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), IV));
		byte[] in = str.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		len += cipher.doFinal(out, len);
		return Base64.encodeToString(out, 0, len, Base64.NO_WRAP);
	}
}
