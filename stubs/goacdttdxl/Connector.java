/*
 * Stand-in for the channel's SMS connector (the billing service, which cannot be had here).
 * Message.sendMessage opens "sms://" plus a number through it. It answers unpaid: every send of a
 * connection it opens fails with an IOException, so no purchase is ever granted. Only test code
 * may set paid to true.
 */
package goacdttdxl;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {
	/** Whether the billing service accepts the messages; false outside the tests. */
	public static boolean paid = false;
	/** Messages sent while paid, newest last. */
	public static final java.util.Vector sent = new java.util.Vector();
	/** Connections opened and not closed yet. */
	public static final java.util.Vector openConnections = new java.util.Vector();

	public static Object open(String name) throws IOException {
		if (name == null || !name.startsWith("sms://")) {
			throw new IOException("not an sms address: " + name);
		}
		SmsConnection c = new SmsConnection(name);
		openConnections.addElement(c);
		return c;
	}

	static class SmsConnection implements MessageConnection {
		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			SmsText m = new SmsText();
			m.setAddress(address);
			return m;
		}

		public void send(Message msg) throws IOException {
			if (!paid) {
				throw new IOException("billing refused: unpaid");
			}
			sent.addElement(((TextMessage) msg).getPayloadText());
		}

		public void close() {
			openConnections.removeElement(this);
		}
	}

	static class SmsText implements TextMessage {
		private String address;
		private String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
