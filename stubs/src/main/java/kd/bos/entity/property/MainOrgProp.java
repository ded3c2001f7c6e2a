// Stand-in for the platform's main organization field: the reference to the organization that owns a bill.
package kd.bos.entity.property;

/** The entity type names it with setMainOrg; the host sets its referenced entity with setBaseEntityId. */
public class MainOrgProp extends BasedataProp {
}
