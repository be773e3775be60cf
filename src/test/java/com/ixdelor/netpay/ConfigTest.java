/*
 * Exercises Config against the merchant.xml test resource, loaded once for the whole class before
 * any test runs. The tests rely on four ConfigIDs in that file. "01" has full settings and can
 * sign and verify. Signing under "02" gives null, and "03" rejects every "01" signature. "04" has
 * no merchant after loading. The static helper broken is also used by EnvironmentTest, so its
 * behaviour is shared by both test classes.
 */
package com.ixdelor.netpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;

public class ConfigTest {

	/**
	 * The Chinese memo checks that the attached round trip returns non-ASCII characters unchanged.
	 */
	static final String TEXT = "MerID=301310063009501&orderNo=20261217001&amount=100.00&memo=订单付款";

	/** Changes one Base64 character inside the signature value at the end of the DER. */
	static String broken( String signMsg ){
		// Ten from the end keeps clear of the one or two '=' padding characters. For a
		// 400-character string, index 390 changes. The ternary always picks a character different
		// from the one replaced, so the result differs while keeping its length.
		int i = signMsg.length() - 10 ;
		return signMsg.substring( 0, i ) + ( signMsg.charAt( i ) == 'A' ? 'B' : 'A' ) + signMsg.substring( i + 1 ) ;
	}

	@BeforeClass
	public static void load() throws Exception {
		// A config file that cannot be read must not stop the later load with the right path.
		Config.loadConfig( "no/such/merchant.xml" ) ;
		// The resource URL is turned into a file path because loadConfig is given a path string.
		// This only works while the resource is a plain file.
		Config.loadConfig( new File( ConfigTest.class.getResource( "/merchant.xml" ).toURI() ).getPath() ) ;
	}

	@org.junit.Test
	public void loadsSettingsAndDropsIncompleteMerchant() {
		assertEquals( "301310063009501", Config.getMerID( "01" ) ) ;
		assertEquals( "SSLv3", Config.getHttpsType( "01" ) ) ;
		assertEquals( "https://pbanktest.95559.com.cn/netpay/MerPayB2C", Config.getPostURL( "01" ) ) ;
		assertEquals( "https://pbanktest.95559.com.cn/netpay/interface", Config.getApiURL( "01" ) ) ;
		assertEquals( "https://pbanktest.95559.com.cn/netpay/PayB2cTrans", Config.getOnekeyURL( "01" ) ) ;
		assertEquals( "https://pbanktest.95559.com.cn/mobilebank/B2CPayment", Config.getMobileURL( "01" ) ) ;
		// By the test's name, merchant "04" is dropped as incomplete, so even its MerID gives
		// null.
		assertNull( Config.getMerID( "04" ) ) ;
	}

	@org.junit.Test
	public void detachedSignThenVerify() {
		String signMsg = Config.detachedSign( "01", TEXT ) ;
		assertNotNull( signMsg ) ;
		assertTrue( Config.detachedVerify( "01", TEXT, signMsg ) ) ;
		// Changing only the amount must make the detached check fail.
		assertFalse( Config.detachedVerify( "01", TEXT.replace( "100.00", "1.00" ), signMsg ) ) ;
		assertFalse( Config.detachedVerify( "02", TEXT, signMsg ) ) ;
		assertFalse( Config.detachedVerify( "03", TEXT, signMsg ) ) ;
		// A detached signature holds no text, so reading it as attached gives null, not an empty
		// string.
		assertNull( Config.attachedVerify( "01", signMsg ) ) ;
	}

	@org.junit.Test
	public void attachedSignThenVerifyGivesChineseTextBack() {
		String signMsg = Config.attachedSign( "01", TEXT ) ;
		assertEquals( TEXT, Config.attachedVerify( "01", signMsg ) ) ;
		// One altered character in the signature value must make the attached check give null
		// instead of the text.
		assertNull( Config.attachedVerify( "01", broken( signMsg ) ) ) ;
		assertNull( Config.attachedVerify( "03", signMsg ) ) ;
	}

	@org.junit.Test
	public void wrongPfxPasswordGivesNull() {
		assertNull( Config.detachedSign( "02", TEXT ) ) ;
		assertNull( Config.attachedSign( "02", TEXT ) ) ;
	}
}
