/*
 * Signs and verifies messages for the test settings through NetSignServer, and returns the test
 * request addresses. The code matches Production except for the certificate path, the expected
 * signer DN, the log text and the addresses. A static block reads the test root certificate into
 * cerByte when the class is initialised. The verify methods then pass cerByte to the library. They
 * succeed only when the error number is 0 and the signer certificate info at index 1 equals
 * bankDN. All text is converted with GBK in both directions.
 */
package com.ixdelor.netpay;

import com.infosec.n.NetSignServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 测试环境类，提供以下功能：<br/>
 * 1、返回测试环境下 请求交易地址<br/>
 * 2、验签环境下证书<br/>
 * 3、测试环境 detached方式签名<br/>
 * 4、测试环境 detached方式验签<br/>
 * 5、测试环境 attached方式签名<br/>
 * 6、测试环境 attached方式验签<br/>
 *
 */
public class Test {

	static String cerPath = "/com/ixdelor/netpay/test_root.cer";	//测试环境根证书路径
	
	static String bankDN = "C=CN,O=BOCTest,OU=IXDELOR,OU=Merchants,CN=MerchantNetSign[02]";//测试验签证书DN
	
	static byte[] cerByte = null;	//保存根证书的数组

	/**
	 * 使用此类前，需要第一时间装载测试环境根证书
	 */
	static {
		// A read failure is only logged. If it happens before the assignment below, cerByte stays
		// null for every later verify call.
		try {
		InputStream in = Test.class.getResourceAsStream(cerPath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readByte;
		// Reads single bytes until read signals end of stream with -1.
		while ((readByte = in.read()) != -1)
			baos.write(readByte);
		in.close();
		cerByte = baos.toByteArray();
		baos.close();
		
		//输出读取成功信息
			System.out.println("测试环境cer根证书读取成功");
		} catch (IOException e) {
			System.out.println("测试环境cer根证书读取失败");
			e.printStackTrace();
		}
	}

	/**
	 * 测试环境 detached方式签名
	 * @param srcMsg	原文
	 * @param pfxByte	pfx证书字节数组
	 * @param pfxPassword	pfx证书密码
	 * @return 签名字符串，如果发生错误，返回null
	 */
	public static String detachedSign(String srcMsg,byte[] pfxByte,String pfxPassword){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		byte[] srcMsgByte = null;
		try {
			// If GBK is unsupported, the failure is logged and srcMsgByte is passed on as null.
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("不支持GBK编码");
			e.printStackTrace();
		}	
		String signMsg = nss.NSDetachedSign(srcMsgByte, pfxByte, pfxPassword);
		// The error number is checked immediately after signing. Zero returns the signature;
		// anything else logs the original text and returns null.
		if(nss.getLastErrnum() == 0)
			return signMsg;
		else{
			System.out.println("测试环境 Detached方式签名 失败");
			System.out.println("其中 原文="+srcMsg);
			return null;
		}
	}
	
	/**
	 * 测试环境 detached方式验签
	 * @param srcMsg	原文
	 * @param signMsg	签名值字符串
	 * @return 验签结果
	 */
	public static boolean detachedVerify(String srcMsg,String signMsg){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		byte[] srcMsgByte = null;
		try {
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("不支持GBK编码");
			e.printStackTrace();
		}
		// Only the error number and the signer DN decide the result; the call's own return value
		// is ignored.
		nss.NSDetachedVerify(srcMsgByte, signMsg, cerByte);
		if(nss.getLastErrnum() == 0){
			// The expected DN here is the test signer's, so a signature from any other signer
			// fails this check even when the error number is 0.
			if(nss.NSGetSignerCertInfo(1).equals(bankDN))
				return true;
		}
		System.out.println("测试环境 Detached方式验签 失败");
		System.out.println("其中 原文="+srcMsg);
		System.out.println("其中 签名="+signMsg);
		return false;
	}
	
	/**
	 * 测试环境 attached方式签名
	 * @param srcMsg	原文
	 * @param pfxByte	pfx证书字节数组
	 * @param pfxPassword	pfx证书密码
	 * @return 签名字符串，如果发生错误，返回null
	 */
	public static String attachedSign(String srcMsg,byte[] pfxByte,String pfxPassword){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		byte[] srcMsgByte = null;
		try {
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("不支持GBK编码");
			e.printStackTrace();
		}	
		String signMsg = nss.NSAttachedSign(srcMsgByte, pfxByte, pfxPassword);
		if(nss.getLastErrnum() == 0)
			return signMsg;
		else{
			System.out.println("测试环境 Attached方式签名 失败");
			System.out.println("其中 原文="+srcMsg);
			return null;
		}
	}

	/**
	 * 测试环境 attached方式验签
	 * @param signMsg	签名值字符串
	 * @return 签名String，如果发生错误，返回null
	 */
	public static String attachedVerify(String signMsg){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		// This verify call uses the test root certificate and the signature alone, because an
		// attached signature carries its own plain text.
		nss.NSAttachedVerify(signMsg, cerByte);
		if(nss.getLastErrnum() == 0){
			if(nss.NSGetSignerCertInfo(1).equals(bankDN)){
				// The plain text is read only after verification and the DN check pass. It is
				// decoded with GBK to match the sign methods.
				byte[] srcMsgByte = nss.NSGetPlainText();
				String srcMsg = null;
				try {
					srcMsg = new String(srcMsgByte,"GBK");
				} catch (UnsupportedEncodingException e) {
					System.out.println("不支持GBK编码");
					e.printStackTrace();
				}
				return srcMsg;
			}
		}
		System.out.println("测试环境 Attached方式验签 失败");
		System.out.println("其中 签名="+signMsg);
		// A null return covers both a failed verification and a DN mismatch.
		return null;
	}
	
//	测试环境 请求交易地址以下
	static String postURL = "https://pbanktest.95559.com.cn/netpay/MerPayB2C";//大额地址
	/**
	 * These addresses are returned as is by the getters below.
	 */
	static String apiURL = "https://pbanktest.95559.com.cn/netpay/interface";//API地址
	static String onekeyURL = "https://pbanktest.95559.com.cn/netpay/PayB2cTrans";//一键支付地址
	static String mobileURL = "https://pbanktest.95559.com.cn/mobilebank/B2CPayment";//WAP_biz地址
	
	
	/**
	 * 返回大额请求地址
	 * @return
	 */
	public static String getPostURL(){
		return postURL;
	}
	
	/**
	 * 返回API请求地址
	 * @return
	 */
	public static String getApiURL(){
		return apiURL;
	}
	
	/**
	 * 返回一键支付请求地址
	 * @return
	 */
	public static String getOnekeyURL(){
		return onekeyURL;
	}
	
	/**
	 * 返回手机wap请求地址
	 * @return
	 */
	public static String getMobileURL(){
		return mobileURL;
	}

}
