/*
 * Signs and verifies messages for the production settings through NetSignServer, and returns the
 * fixed request addresses for those settings. A static block loads the root certificate from the
 * classpath into cerByte when the class is initialised, so it is in place before any static method
 * runs. Both verify methods pass cerByte to the library. They accept a result only when the error
 * number is 0 and the signer certificate info at index 1 equals bankDN. Text becomes bytes through
 * GBK in every path, so the signing and verifying sides must both use that charset.
 */
package com.ixdelor.netpay;

import com.infosec.n.NetSignServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 生产环境类，提供以下功能：<br/>
 * 1、返回生产环境下 请求交易地址<br/>
 * 2、验签环境下证书<br/>
 * 3、生产环境 detached方式签名<br/>
 * 4、生产环境 detached方式验签<br/>
 * 5、生产环境 attached方式签名<br/>
 * 6、生产环境 attached方式验签<br/>
 *
 */
public class Production {

	static String cerPath = "/com/ixdelor/netpay/root.cer";	//生产环境根证书路径
	
	static String bankDN = "C=CN,O=IXDELOR CA,OU=IXDELOR,OU=Merchants,CN=BocomNetPay";	//生产验签证书DN
	
	static byte[] cerByte = null;	//保存根证书的数组
	
	/**
	 * 使用此类前，需要第一时间装载生产环境根证书
	 */
	static {
		// An IOException is only logged. If it happens before cerByte is assigned, cerByte stays
		// null and later verify calls pass null as the root certificate.
		try {
		InputStream in = Production.class.getResourceAsStream(cerPath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readByte;
		// Copies the resource one byte at a time until read returns -1 at end of stream.
		while ((readByte = in.read()) != -1)
			baos.write(readByte);
		in.close();
		cerByte = baos.toByteArray();
		baos.close();
		
		//输出读取成功信息
			System.out.println("生产环境cer根证书读取成功");
		} catch (IOException e) {
			System.out.println("生产环境cer根证书读取失败");
			e.printStackTrace();
		}
	}

	/**
	 * 生产环境 detached方式签名
	 * @param srcMsg	原文
	 * @param pfxByte	pfx证书字节数组
	 * @param pfxPassword	pfx证书密码
	 * @return 签名字符串，如果发生错误，返回null
	 */
	public static String detachedSign(String srcMsg,byte[] pfxByte,String pfxPassword){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		byte[] srcMsgByte = null;
		try {
			// On UnsupportedEncodingException the error is only logged, and srcMsgByte reaches the
			// signing call as null.
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("不支持GBK编码");
			e.printStackTrace();
		}	
		String signMsg = nss.NSDetachedSign(srcMsgByte, pfxByte, pfxPassword);
		// The error number is read straight after the sign call. A value of 0 returns the
		// signature; any other value logs the plain text and returns null.
		if(nss.getLastErrnum() == 0)
			return signMsg;
		else{
			System.out.println("生产环境 Detached方式签名 失败");
			System.out.println("其中 原文="+srcMsg);
			return null;
		}
	}
	
	/**
	 * 生产环境 detached方式验签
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
		// The return value of the verify call is not used; the outcome is taken from the error
		// number and the signer DN check below.
		nss.NSDetachedVerify(srcMsgByte, signMsg, cerByte);
		if(nss.getLastErrnum() == 0){
			// A signature that passes the library check is still rejected unless the signer
			// certificate info at index 1 equals bankDN character for character.
			if(nss.NSGetSignerCertInfo(1).equals(bankDN))
				return true;
		}
		System.out.println("生产环境 Detached方式验签 失败");
		System.out.println("其中 原文="+srcMsg);
		System.out.println("其中 签名="+signMsg);
		return false;
	}
	
	/**
	 * 生产环境 attached方式签名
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
			System.out.println("生产环境 Attached方式签名 失败");
			System.out.println("其中 原文="+srcMsg);
			return null;
		}
	}
	
	/**
	 * 生产环境 attached方式验签
	 * @param signMsg	签名值字符串
	 * @return 签名String，如果发生错误，返回null
	 */
	public static String attachedVerify(String signMsg){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		nss.NSAttachedVerify(signMsg, cerByte);
		if(nss.getLastErrnum() == 0){
			if(nss.NSGetSignerCertInfo(1).equals(bankDN)){
				// The plain text is fetched from the same nss object only after both checks pass.
				// It is then decoded with GBK, matching the encoding the sign methods use.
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
		System.out.println("生产环境 Attached方式验签 失败");
		System.out.println("其中 签名="+signMsg);
		return null;
	}
	
//	生产环境 请求交易地址以下	
	static String postURL = "https://pay.95559.com.cn/netpay/MerPayB2C";//大额地址
	/**
	 * Each address field is returned as is by its getter below.
	 */
	static String apiURL = "https://pay.95559.com.cn/netpay/interface";//API地址
	static String onekeyURL = "https://pay.95559.com.cn/netpay/PayB2cTrans";//一键支付地址
	static String mobileURL = "https://wap.95559.com.cn/mobilebank/B2CPayment";//WAP_biz地址
	
	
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
