package com.renriro.general;

/**
 * Listener types shared by the screens.
 */
public final class Listeners {

    private Listeners() {
    }

    /**
     * Listener about the selected company. It declares no callback: MainActivity keeps one
     * instance of it, and company changes reach the screens through
     * MainActivity.CompanyChangeListener.
     */
    public interface CompanyListener {
    }
}
