// Stand-in of the platform type kd.bos.entity.validate.GroupFieldsUniqueValidateResult, written from this module's calls.
package kd.bos.entity.validate;

/** Errors of the unique check of a field group ("unique" of the metadata). */
public class GroupFieldsUniqueValidateResult extends ValidateResult {
}
