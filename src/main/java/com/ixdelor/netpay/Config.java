/*
 * Reads per-merchant settings once from an XML file into static maps keyed by ConfigID, then loads
 * each merchant's key store and certificate files into byte arrays. The sign and verify methods
 * pass those bytes, with the stored password and bank DN, to NetSignServer, using GBK for the
 * text. loadConfig must run before any other method, because they only read the maps; for an
 * unknown ConfigID, or before loading, the getters return null.
 */
package com.ixdelor.netpay;

import com.infosec.n.NetSignServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
	/**
	 * Set only at the end of a run that got past XML parsing, so a parse failure lets a later call
	 * try again.
	 */
	static boolean isLoaded = false ;
	/**
	 * Holds every ConfigID that passed the non-empty check; the certificate loading phase walks
	 * this set to know which files to read.
	 */
	static HashSet configIDSet = new HashSet() ;
	static HashMap pfxPathMap = new HashMap() ;
	static HashMap pfxPasswordMap = new HashMap() ;
	static HashMap merIDMap = new HashMap() ;
	static HashMap cerPathMap = new HashMap() ;	
	static HashMap bankDNMap = new HashMap() ;
	static HashMap httpsTypeMap = new HashMap() ;
	static HashMap postURLMap = new HashMap() ;
	static HashMap apiURLMap = new HashMap() ;
	static HashMap onekeyURLMap = new HashMap() ;
	static HashMap mobileURLMap = new HashMap() ;
	
	/**
	 * File contents keyed by ConfigID, filled in the second phase of loadConfig; an ID whose file
	 * could not be read has no entry here.
	 */
	static HashMap pfxByteMap = new HashMap() ;
	static HashMap cerByteMap = new HashMap() ;
	
	public static void loadConfig( String configPath ){
		// After a call that reads the XML, later calls do nothing, even with a different path.
		if( isLoaded == false ){
			////////////////////////////第一次调用，开始初始化配置
			System.out.println( "配置初始化，只会执行一次" ) ;
			
			/////////////////////////////加载非证书文件配置项
			try{
				// The two features below stop the parser from resolving external general and
				// parameter entities while reading the file.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance() ;
				// 禁止解析外部实体
				dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false ) ;
				dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ) ;
				DocumentBuilder db = dbf.newDocumentBuilder() ;	
				// Any parse error, including a missing file or a bad feature name, jumps to the
				// catch below.
				Document doc = db.parse( new FileInputStream( configPath ) ) ;
				Element e = doc.getDocumentElement() ;
				// 判断第一级结点
				if( e.getNodeName().equals( "MerchantConfigs" ) ){
					// 获取第二级结点列表
					NodeList childNodeList = e.getChildNodes() ;
					///////////////////循环从第二级结点开始解析
					for( int i = 0 ; i < childNodeList.getLength() ; i++ ){
						// 获取第二级结点
						Node childNode = childNodeList.item( i ) ;
						// 排除空白部分
						if( childNode.getNodeType() != Node.ELEMENT_NODE ){
							// Whitespace between elements comes through as text nodes, which is
							// why non-element nodes are skipped.
							continue ;
						}
						// 判断结点名称
						if( childNode.getNodeName().equals( "MerchantConfig" ) ){
							// 获取第三级结点列表
							NodeList childChildNodeList = childNode.getChildNodes() ;
							// Each field starts empty, so an element that is absent or never
							// matched leaves it "" and fails the check after the loop.
							String configIDValue = "" ;
							String pfxPathValue = "" ;
							String pfxPasswordValue = "" ;
							String merIDValue = "" ;
							String cerPathValue = "" ;
							String bankDNValue = "" ;
							String httpsTypeValue = "" ;
							String postURLValue = "" ;
							String apiURLValue = "" ;
							String onekeyURLValue = "" ;
							String mobileURLValue = "" ;
							///////////////////循环从第三级开始解析
							for( int j = 0; j < childChildNodeList.getLength() ; j++){
								// 获取第三级结点
								Node childChildNode = childChildNodeList.item( j ) ;
								if( childChildNode.getNodeType() != Node.ELEMENT_NODE ){
									continue ;
								}
								// A value is taken only when the element has exactly one child of
								// text type; an empty tag has none, and a CDATA section is a
								// different node type, so both fall to the error branch and keep
								// "".
								if( childChildNode.getNodeName().equals("ConfigID") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									configIDValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("PfxPath") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									pfxPathValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("PfxPassword") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									pfxPasswordValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("MerID") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									merIDValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("CerPath") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									cerPathValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("BankDN") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									bankDNValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("HttpsType") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									httpsTypeValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("PostURL") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									postURLValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("ApiURL") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									apiURLValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("OnekeyURL") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									onekeyURLValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else if( childChildNode.getNodeName().equals("MobileURL") && 
										childChildNode.getChildNodes().getLength() == 1 &&
										childChildNode.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE ){
									mobileURLValue = childChildNode.getChildNodes().item(0).getNodeValue() ;
								}else{
									System.out.println( "XML配置解析错误，第三级只允许为Environment、PfxPath、PfxPassword、MerID、CerPath、BankDN、HttpsType、PostURL、ApiURL、OnekeyURL、MobileURL" ) ;
								}
							}
							// An entry missing any one of the eleven values is skipped whole, with
							// nothing stored for its ConfigID.
							if( configIDValue.equals("") || pfxPathValue.equals("") || pfxPasswordValue.equals("") || merIDValue.equals("") || cerPathValue.equals("")
									|| bankDNValue.equals("") || httpsTypeValue.equals("") || postURLValue.equals("") 
									|| apiURLValue.equals("") || onekeyURLValue.equals("") || mobileURLValue.equals("") ){
								System.out.println( "XML配置解析错误，第三级的ConfigID、PfxPath、PfxPassword、MerID、CerPath、BankDN、HttpsType、PostURL、ApiURL、OnekeyURL、MobileURL必须为非空" ) ;
								continue ;
							}
							// 把第三级元素的值记录下来
							configIDSet.add( configIDValue ) ;
							pfxPathMap.put( configIDValue, pfxPathValue ) ;
							pfxPasswordMap.put( configIDValue, pfxPasswordValue ) ;
							merIDMap.put( configIDValue, merIDValue ) ;
							cerPathMap.put( configIDValue, cerPathValue ) ;
							bankDNMap.put( configIDValue, bankDNValue ) ;
							httpsTypeMap.put( configIDValue, httpsTypeValue ) ;
							postURLMap.put( configIDValue, postURLValue ) ;
							apiURLMap.put( configIDValue, apiURLValue ) ;
							onekeyURLMap.put( configIDValue, onekeyURLValue ) ;
							mobileURLMap.put( configIDValue, mobileURLValue ) ;						
						}else{
							System.out.println( "XML配置解析错误，第二级只允许为MerchantConfig" ) ;
						}
					}	
				}else{
					System.out.println( "XML配置解析错误，第一级只允许为MerchantConfigs" ) ;
				}
			}catch( Exception e ){
				System.out.println( "加载配置文件失败" ) ;
				e.printStackTrace() ;
				return ;
			}
		////////////////////////////////////////////////////////////////加载证书文件内容
			Iterator iterator = configIDSet.iterator() ;
			while( iterator.hasNext() ){
				String aConfigID = (String) iterator.next() ;
				try{
					// The file is resolved against the config file's folder. For
					// "conf/merchant.xml", splitting on backslash or slash leaves "merchant.xml"
					// (12 chars) last, so substring(0, 17-12) gives "conf/" and PfxPath "a.pfx"
					// becomes "conf/a.pfx". A bare "merchant.xml" gives "", making the path
					// relative to the working directory.
					InputStream pfxInputStream = new FileInputStream( configPath.substring( 0, configPath.length()-configPath.split("\\\\|/")[configPath.split("\\\\|/").length-1].length() ) + pfxPathMap.get( aConfigID ) ) ;
					ByteArrayOutputStream pfxByteStream = new ByteArrayOutputStream() ;
					int pfxByte = 0 ;
					// Reads one byte at a time until read returns -1 at end of file, collecting
					// the whole file in memory.
					while( ( pfxByte = pfxInputStream.read() ) != -1 ){
						pfxByteStream.write( pfxByte ) ;
					}
					pfxInputStream.close() ;
					pfxByteMap.put( aConfigID, pfxByteStream.toByteArray() ) ;
					pfxByteStream.close() ;
				}catch( Exception e ){
					System.out.println( "加载证书文件失败" ) ;
					e.printStackTrace() ;
				}
	
				try{
					// Same folder derivation as for the key store file, applied to CerPath.
					InputStream cerInputStream = new FileInputStream( configPath.substring( 0, configPath.length()-configPath.split("\\\\|/")[configPath.split("\\\\|/").length-1].length() ) + cerPathMap.get( aConfigID ) ) ;
					ByteArrayOutputStream cerByteStream = new ByteArrayOutputStream() ;
					int cerByte = 0 ;
					while( ( cerByte = cerInputStream.read() ) != -1 ){
						cerByteStream.write( cerByte ) ;
					}
					cerInputStream.close() ;
					cerByteMap.put( aConfigID, cerByteStream.toByteArray() ) ;
					cerByteStream.close() ;
				}catch( Exception e ){
					System.out.println( "加载证书文件失败" ) ;
					e.printStackTrace() ;
				}			
			}
	
			// This is set even when a key or certificate file failed to load, so those are not
			// retried on later calls.
			isLoaded = true ;
		}	
	}
	
	public static String detachedSign( String configID, String srcMsg ){
		// The message is turned into GBK bytes before signing, so the verifier must use the same
		// encoding for the signature to match.
		NetSignServer nss = NetSignServer.getInstanceWithoutInit() ;
		byte[] srcMsgByte = null ;
		try {
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println( "不支持GBK编码" ) ; 
			e.printStackTrace();
		}
		// The signature is made from the stored key store bytes and password for this ConfigID;
		// success is judged only by getLastErrnum being 0 after the call, and any other value
		// gives null.
		String signMsg = nss.NSDetachedSign( srcMsgByte, (byte[]) pfxByteMap.get( configID ), (String) pfxPasswordMap.get( configID ) ) ;
		if( nss.getLastErrnum() == 0 ){
			return signMsg ;
		}else{
			System.out.println( "Detached方式签名 失败" ) ;
			System.out.println( "其中 原文=" + srcMsg ) ;
			return null ;
		}
	}

	public static boolean detachedVerify( String configID, String srcMsg, String signMsg ){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit() ;
		byte[] srcMsgByte = null ;
		try {
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println( "不支持GBK编码" ) ; 
			e.printStackTrace();
		}
		// The call's return value is not used; the outcome is read from getLastErrnum and the
		// signer data afterwards.
		nss.NSDetachedVerify( srcMsgByte, signMsg, (byte[]) cerByteMap.get( configID ) ) ;
		// Verification passes only if there is no error and the value NSGetSignerCertInfo returns
		// for argument 1 equals the BankDN configured for this ConfigID, so a valid signature from
		// another signer is still rejected.
		if( nss.getLastErrnum() == 0 && nss.NSGetSignerCertInfo( 1 ).equals( bankDNMap.get( configID ) ) ){
			return true ;
		}else{
			System.out.println( "Detached方式验签 失败" ) ;
			System.out.println( "其中 原文=" + srcMsg ) ;
			System.out.println( "其中 签名=" + signMsg ) ;
			return false ;
		}
	}
	
	public static String attachedSign( String configID, String srcMsg ){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit() ;
		byte[] srcMsgByte = null ;
		try {
			srcMsgByte = srcMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println( "不支持GBK编码" ) ; 
			e.printStackTrace();
		}
		// Same flow as detachedSign, but NSAttachedSign is used, so the returned string carries
		// the message along with the signature.
		String signMsg = nss.NSAttachedSign( srcMsgByte, (byte[]) pfxByteMap.get( configID ), (String) pfxPasswordMap.get( configID ) ) ;
		if( nss.getLastErrnum() == 0 ){
			return signMsg ;
		}else{
			System.out.println( "Attached方式签名 失败" ) ;
			System.out.println( "其中 原文=" + srcMsg ) ;
			return null ;
		}
	}
	
	/**
	 * Unlike detachedVerify, no original text is passed in; the plain text is recovered from the
	 * signed message and returned, or null on failure.
	 */
	public static String attachedVerify( String configID, String signMsg ){
		NetSignServer nss = NetSignServer.getInstanceWithoutInit() ;
		nss.NSAttachedVerify( signMsg, (byte[]) cerByteMap.get( configID ) ) ;
		// The same error-code and BankDN check as in detachedVerify decides whether the plain text
		// is returned.
		if( nss.getLastErrnum() == 0 && nss.NSGetSignerCertInfo( 1 ).equals( bankDNMap.get( configID ) ) ){
			byte []srcMsgByte = nss.NSGetPlainText() ;
			String srcMsg = null ;
			try {
				// The recovered bytes are decoded as GBK, matching the encoding used when signing.
				srcMsg = new String( srcMsgByte, "GBK" ) ;
			} catch (UnsupportedEncodingException e) {
				System.out.println( "不支持GBK编码" ) ; 
				e.printStackTrace();
			}
			return srcMsg ;
		}else{
			System.out.println( "Attached方式验签 失败" ) ;
			System.out.println( "其中 签名=" + signMsg ) ;
			return null ;
		}
	}	
	
	/**
	 * This getter and the four below only look up the value stored for the ConfigID by loadConfig
	 * and return null for an ID that was never loaded or was skipped.
	 */
	public static String getMerID( String configID ){
		return (String) merIDMap.get( configID ) ;
	}
	
	public static String getHttpsType( String configID ){
		return (String) httpsTypeMap.get( configID ) ;
	}	
	
	public static String getPostURL( String configID ){
		return (String) postURLMap.get( configID ) ;
	}	
	
	public static String getApiURL( String configID ){
		return (String) apiURLMap.get( configID ) ;
	}	
	
	public static String getOnekeyURL( String configID ){
		return (String) onekeyURLMap.get( configID ) ;
	}	
	
	public static String getMobileURL( String configID ){
		return (String) mobileURLMap.get( configID ) ;
	}	
}
