/* Stand-in of the host platform's API: a declared field of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
