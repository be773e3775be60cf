/*
 * Drives the Production and Test classes through static calls with no load step. Addresses and
 * cerByte are already set on first use. Unlike Config, no ConfigID picks the key: every sign call
 * is handed the PKCS#12 bytes and password, and the verify calls take no certificate, so each
 * class checks against the root held in its own cerByte. Both signing tests follow the same order:
 * sign, verify, alter the text or signature, try the other environment, and try a wrong password.
 * A signature from one environment must fail in the other in both detached and attached form.
 */
package com.ixdelor.netpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Production against root.cer and Test against test_root.cer, each refusing the other's signatures. */
public class EnvironmentTest {

	static final String TEXT = "orderNo=20261217001&amount=100.00&memo=订单付款";

	/**
	 * The resource must be a plain file on the test classpath. Paths.get cannot open a URI that
	 * points inside a jar.
	 */
	static byte[] pfx(String name) throws Exception {
		return Files.readAllBytes(Paths.get(EnvironmentTest.class.getResource("/" + name).toURI()));
	}

	@org.junit.Test
	public void addressesAfterRootCertificatesLoad() {
		assertEquals("https://pay.95559.com.cn/netpay/MerPayB2C", Production.getPostURL());
		assertEquals("https://pay.95559.com.cn/netpay/interface", Production.getApiURL());
		assertEquals("https://pay.95559.com.cn/netpay/PayB2cTrans", Production.getOnekeyURL());
		assertEquals("https://wap.95559.com.cn/mobilebank/B2CPayment", Production.getMobileURL());
		assertNotNull(Production.cerByte);
		assertEquals("https://pbanktest.95559.com.cn/netpay/MerPayB2C", Test.getPostURL());
		assertEquals("https://pbanktest.95559.com.cn/netpay/interface", Test.getApiURL());
		assertEquals("https://pbanktest.95559.com.cn/netpay/PayB2cTrans", Test.getOnekeyURL());
		assertEquals("https://pbanktest.95559.com.cn/mobilebank/B2CPayment", Test.getMobileURL());
		assertNotNull(Test.cerByte);
	}

	@org.junit.Test
	public void productionSignsAndVerifiesAndRefusesTest() throws Exception {
		byte[] pfxByte = pfx("production.p12");
		String detached = Production.detachedSign(TEXT, pfxByte, "123456");
		assertTrue(Production.detachedVerify(TEXT, detached));
		// Appending "0" to the text must break the detached signature.
		assertFalse(Production.detachedVerify(TEXT + "0", detached));
		// The Test environment must refuse a detached signature made with the production key.
		assertFalse(Test.detachedVerify(TEXT, detached));
		String attached = Production.attachedSign(TEXT, pfxByte, "123456");
		assertEquals(TEXT, Production.attachedVerify(attached));
		assertNull(Production.attachedVerify(ConfigTest.broken(attached)));
		assertNull(Test.attachedVerify(attached));
		// A wrong PKCS#12 password makes signing give null rather than throw.
		assertNull(Production.detachedSign(TEXT, pfxByte, "654321"));
	}

	@org.junit.Test
	public void testSignsAndVerifiesAndRefusesProduction() throws Exception {
		byte[] pfxByte = pfx("test.p12");
		String detached = Test.detachedSign(TEXT, pfxByte, "123456");
		assertTrue(Test.detachedVerify(TEXT, detached));
		assertFalse(Test.detachedVerify(TEXT + "0", detached));
		// The production environment must refuse a signature made with the test key.
		assertFalse(Production.detachedVerify(TEXT, detached));
		String attached = Test.attachedSign(TEXT, pfxByte, "123456");
		assertEquals(TEXT, Test.attachedVerify(attached));
		assertNull(Test.attachedVerify(ConfigTest.broken(attached)));
		assertNull(Production.attachedVerify(attached));
		// This time the wrong password is tried on attached signing, which also gives null.
		assertNull(Test.attachedSign(TEXT, pfxByte, "654321"));
	}
}
