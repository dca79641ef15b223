/*
 * Stand-in for the QQ SMS billing SDK that the phone's channel build ships (not served by any
 * registry). It holds only the members that Message and GMIDlet call. It answers as a phone with
 * no channel data: fee mode 0 (plain SMS), empty channel fields, and a game-centre URL on this
 * machine taken from the JAD attribute "GameCenterUrl" when the MIDlet has one. It never grants
 * anything; payment goes through goacdttdxl.Connector, which answers unpaid.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {
	private final MIDlet midlet;

	public QQSMS(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** 0: one SMS per message count (the SMS mode of Message.initSmsMode). */
	public int getFeeMode() {
		return 0;
	}

	/** {charge command, uplink number} for a request of the given kind. */
	public String[] requestSMS(int kind) {
		return new String[] { "QQ" + kind, "10660000" };
	}

	public String getChannelFirst() {
		return "0";
	}

	public String getChannelSecond() {
		return "0";
	}

	public String getInterChannel() {
		return "0";
	}

	public String getTerm() {
		return "0";
	}

	public String getQQ() {
		return "0";
	}

	/** {content, number} of the one-message mode; null where the channel has no fee code. */
	public String[] getDoFeeCode(int type, int cpid) {
		return null;
	}

	public String getGameCenterUrl() {
		String url = midlet == null ? null : midlet.getAppProperty("GameCenterUrl");
		return url == null ? "http://localhost/gamecenter" : url;
	}
}
