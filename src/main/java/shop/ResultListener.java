package shop;

/**
 * Single callback reporting whether an operation succeeded, together with its integer result code.
 */
public interface ResultListener {

	void onResult(boolean success, int resultCode);

}
