package sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's SMS payment SDK, which cannot be had here. It sends nothing and
 * answers every payment as not made; only a test's own call to setPaid may make it answer paid.
 */
public class b {
	private static boolean paid = false;

	public b(MIDlet midlet,String icon){
	}

	public static void setPaid(boolean isPaid){
		paid = isPaid;
	}

	/**
	 * 计费
	 * 
	 * @return whether the payment for feePoint went through
	 */
	public boolean a(int feePoint,boolean confirm){
		return paid;
	}
}
