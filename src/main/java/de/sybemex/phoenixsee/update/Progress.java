package de.sybemex.phoenixsee.update;

/**
 * Enthält Informationen über den Zustand des Fortschrittes
 */
public class Progress
{
    /**
     * Erzeugt neue Instanz von <code>Progress</code>
     *
     * @param current
     *              Der jetzige Fortschritt
     * @param maximum
     *              Das Maximum des Fortschrittes
     * @param message
     *              Eine Nachricht, die beim Fortschrittdialog angezeigt wird
     */
    public Progress(final int current, final int maximum, final String message)
    {
        // No check ties the values together: current may exceed maximum and maximum may be zero,
        // so anything computing a fraction must guard against dividing by zero.
        this.current = current;
        this.maximum = maximum;
        this.message = message;
    }

    /**
     * Gibt den momentanen Fortschritt zurück
     *
     * @return Momentaner Fortschritt
     */
    public int getCurrentProgress()
    {
        return current;
    }

    /**
     * Gibt das Ziel des Fortschrittes zurück
     *
     * @return Maximum des Fortschrittes
     */
    public int getMaximumProgress()
    {
        return maximum;
    }

    /**
     * Gibt die Nachricht des jetzigen Fortschrittes zurück
     *
     * @return Nachricht des jetzigen Fortschrittes
     */
    public String getMessage()
    {
        return message;
    }

    /** Der jetzige Fortschritt */
    private final int current;
    /** Das Ziel des Fortschrittes */
    private final int maximum;
    /** Nachricht des jetzigen Fortschrittes */
    private final String message;
}
