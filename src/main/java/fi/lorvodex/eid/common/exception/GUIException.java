/*
 * Checked-exception base that carries a flag telling callers whether its message should be
 * displayed in the GUI. The flag defaults to true, can be given explicitly, is copied from a
 * wrapped GUIException cause, and can later only be cleared.
 */
package fi.lorvodex.eid.common.exception;

public abstract class GUIException extends Exception {
	private static final long serialVersionUID = -5152890594808858137L;

	private boolean showGuiMessage = true;

	protected GUIException(String message, boolean showGuiMessage) {
		super(message);
		this.showGuiMessage = showGuiMessage;
	}

	protected GUIException(String message, Throwable cause, boolean showGuiMessage) {
		super(message, cause);
		this.showGuiMessage = showGuiMessage;
	}
	
	protected GUIException(Throwable cause, boolean showGuiMessage) {
		super(cause);
		this.showGuiMessage = showGuiMessage;
	}
	
	protected GUIException(String message) {
		this(message, true);
	}

	protected GUIException(String message, Throwable cause) {
		this(message, cause, true);
		// A wrapped GUIException passes on its flag, so a cause already marked as shown keeps this
		// wrapper hidden too.
		if (cause instanceof GUIException)
			this.showGuiMessage = ((GUIException) cause).showGuiMessage();
	}

	protected GUIException(Throwable cause) {
		this(cause, true);
		if (cause instanceof GUIException)
			this.showGuiMessage = ((GUIException) cause).showGuiMessage();
	}

	/** Will not show up in GUI */
	public void setMessageShown() {
		// Clearing is one-way; no method here sets the flag back to true.
		this.showGuiMessage = false;
	}

	public boolean showGuiMessage() {
		return this.showGuiMessage;
	}

}
