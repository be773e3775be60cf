/*
 * Each call after loading is keyed by the same ConfigID from the second argument, so the loaded
 * settings must hold that merchant. Detached and attached signing differ in what verification
 * needs: the detached check takes the text and the signature, while the attached check takes only
 * the signature.
 */
import com.ixdelor.netpay.Config;

/** Loads a merchant XML, prints its settings, then signs and verifies a text both ways. */
public class Example {

	public static void main(String[] args) {
		if (args.length != 3) {
			System.out.println("usage: java -cp <classpath> example/Example.java <merchant.xml> <ConfigID> <text>");
			return;
		}
		String configID = args[1];
		String text = args[2];
		// Loading comes before every lookup, as in the tests' class setup.
		Config.loadConfig(args[0]);
		System.out.println("MerID     = " + Config.getMerID(configID));
		System.out.println("PostURL   = " + Config.getPostURL(configID));
		System.out.println("ApiURL    = " + Config.getApiURL(configID));
		System.out.println("OnekeyURL = " + Config.getOnekeyURL(configID));
		System.out.println("MobileURL = " + Config.getMobileURL(configID));

		String detached = Config.detachedSign(configID, text);
		System.out.println("detached signature = " + detached);
		System.out.println("detachedVerify     = " + Config.detachedVerify(configID, text, detached));

		String attached = Config.attachedSign(configID, text);
		System.out.println("attached signature = " + attached);
		// The attached signature carries the text, so no text is passed here.
		System.out.println("attachedVerify     = " + Config.attachedVerify(configID, attached));
	}
}
