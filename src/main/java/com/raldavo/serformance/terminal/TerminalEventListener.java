package com.raldavo.serformance.terminal;

/**
    Application's event custom handler.
*/
public interface TerminalEventListener {
    /**
     Customizable event handler.
     \param id event identifier
     \param param integer parameter
     \param object reference to Java-object or null.
    */
    public void onEvent(int id, int param,  Object object);
}
