/*
 * Stand-in for the vendor's NetSign jar: only the members that com.ixdelor.netpay calls, with the
 * PKCS#7 signing and verifying handed to BouncyCastle's CMS classes. Leave the stubs folder out
 * where the vendor's jar is on the classpath.
 */
package com.infosec.n;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class NetSignServer {

	private static final NetSignServer instance = new NetSignServer();

	private int lastErrnum = 0;
	private X509CertificateHolder signerCert = null;
	private byte[] plainText = null;

	public static NetSignServer getInstanceWithoutInit() {
		return instance;
	}

	public String NSDetachedSign(byte[] plain, byte[] pfx, String password) {
		return sign(plain, pfx, password, false);
	}

	public String NSAttachedSign(byte[] plain, byte[] pfx, String password) {
		return sign(plain, pfx, password, true);
	}

	public void NSDetachedVerify(byte[] plain, String signature, byte[] cer) {
		verify(plain, signature, cer, false);
	}

	public void NSAttachedVerify(String signature, byte[] cer) {
		verify(null, signature, cer, true);
	}

	public int getLastErrnum() {
		return lastErrnum;
	}

	public byte[] NSGetPlainText() {
		return plainText;
	}

	/** Item 1 is the signer's subject DN, its RDNs in encoded order joined by "," */
	public String NSGetSignerCertInfo(int item) {
		return item == 1 && signerCert != null ? signerCert.getSubject().toString() : null;
	}

	private String sign(byte[] plain, byte[] pfx, String password, boolean attached) {
		lastErrnum = -1;
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new ByteArrayInputStream(pfx), password.toCharArray());
			for (String alias : Collections.list(keyStore.aliases())) {
				if (!keyStore.isKeyEntry(alias))
					continue;
				PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
				generator.addCertificate(new JcaX509CertificateHolder(cert));
				String signature = Base64.toBase64String(generator.generate(new CMSProcessableByteArray(plain), attached).getEncoded(ASN1Encoding.DER));
				lastErrnum = 0;
				return signature;
			}
		} catch (Exception e) {
			// lastErrnum stays non-zero
		}
		return null;
	}

	private void verify(byte[] plain, String signature, byte[] cer, boolean attached) {
		lastErrnum = -1;
		signerCert = null;
		plainText = null;
		try {
			CMSSignedData signed = attached ? new CMSSignedData(Base64.decode(signature))
					: new CMSSignedData(new CMSProcessableByteArray(plain), Base64.decode(signature));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			X509CertificateHolder root = new X509CertificateHolder(cer);
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))
					&& cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(root))) {
				signerCert = cert;
				plainText = (byte[]) signed.getSignedContent().getContent();
				lastErrnum = 0;
			}
		} catch (Exception e) {
			// lastErrnum stays non-zero
		}
	}
}
