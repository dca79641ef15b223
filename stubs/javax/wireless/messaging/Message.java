/*
 * Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no registry serves:
 * only the members that Message.sendMessage calls.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);

	String getAddress();
}
