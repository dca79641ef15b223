/* Stand-in for JSR 120's TextMessage: only the members that Message.sendMessage calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);

	String getPayloadText();
}
