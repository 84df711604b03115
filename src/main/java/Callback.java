public interface Callback {
	public void onResult(boolean success);
}
