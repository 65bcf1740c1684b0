/*
 * Checked exception that only wraps another exception as its cause.
 */
package normerel.p.hardware.fayrccontroller;

public class FallbackException extends Exception {
		 private static final long serialVersionUID = 1L;

	    public FallbackException(Exception e) {
	      super(e);
	    }
	  }
