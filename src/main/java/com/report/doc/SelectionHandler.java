package com.report.doc;

import com.hg.swing.ButtonField;

/**
 * An action whose new value is picked through the host Application.
 */
public class SelectionHandler extends ButtonField {

    /**
     * The host Application for pickValue(this).
     */
    private Application host;

    /**
     * Creates a SelectionHandler object for the given host.
     * @param host the host that calls pickValue(this)
     */
    public SelectionHandler(Application host) {
        this.host = host;
    }

    /**
     * Calls host.pickValue(this).
     * If the result is not null, changes the value of this Action to the result.
     */
    protected void onButtonClick() {
        // A null choice leaves the current value unchanged.
        String choice = host.pickValue(this);
        if(choice != null) {
            setValue(choice);
            fireValueChanged();
        }
    }

}
