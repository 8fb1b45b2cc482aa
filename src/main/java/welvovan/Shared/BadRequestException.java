package welvovan.Shared;

public class BadRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadRequestException() {
		super();
	}
	
	/**
     * @param xml xml of the exception
     */
    public BadRequestException(String xml) {
        // The response XML becomes the exception message.
        super(xml);
    }
}
