/**
 * Where each sprite slot's image lies among the resources.
 */
public class ResourceLoader {
    // Slot 16 is the loading screen's background and 17 its bar.
    public static String pathFor(int id) {
        return "/s" + id + ".png";
    }
}
