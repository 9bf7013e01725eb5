/* Stand-in of the host platform's API: an entry or sub-entry of a bill's metadata. */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
