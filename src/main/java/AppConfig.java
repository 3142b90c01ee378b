/**
 * Build configuration of the MIDlet suite.
 */
final class AppConfig
{
    // Shows the main menu's extra item, its "new" badge and the link after the last level.
    static final boolean extraMenuEnabled = true;
}
