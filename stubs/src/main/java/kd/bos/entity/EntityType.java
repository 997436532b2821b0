/* Stand-in for the host platform's entity type (a DynamicObjectType built from the metadata XML). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
}
