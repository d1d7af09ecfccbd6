/*
 * Holds one watch face as a mutable record with public fields. The constructor leaves description
 * unset, and isFree judges freeness by a null key alone, without looking at availability.
 */
package jalnemex.wearwatchfaces.catalog;

public class Watchface {

    public Integer number;
    public String description;
    public String name;
    public int previewResId;
    public String author;
    public String key;
    public Availability availability;

    public boolean flagged;

    public Watchface(Integer number, String name, String author, int previewResId, String key, Availability availability) {
        this.number = number;
        this.name = name;
        this.previewResId = previewResId;
        this.author = author;
        this.key = key;
        this.availability = availability;
    }

    public boolean isFree() {
        return key == null;
    }
}
