/* Stand-in for the host platform's entry (child rows) type of an entity. */
package kd.bos.entity;

public class EntryType extends EntityType {
}
