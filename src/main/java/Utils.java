/**
 * Holds one int field i, set by the constructor or left 0.
 */
public class Utils {
	int i;
	
	public Utils(){
		
	}
	
	public Utils(int i){
		this.i = i;
	}
}
