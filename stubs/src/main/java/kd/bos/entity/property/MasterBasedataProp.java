// Stand-in for the platform's master-id field of base data: the reference to the original (master) record.
package kd.bos.entity.property;

/** Usually references its own entity (setBaseEntityId with the entity's name); the type names it with setMasteridPropName. */
public class MasterBasedataProp extends BasedataProp {
}
