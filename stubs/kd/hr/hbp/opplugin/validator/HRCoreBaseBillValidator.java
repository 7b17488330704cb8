// Stand-in for the host platform's HRCoreBaseBillValidator: a validator base with no checks of its own.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRCoreBaseBillValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
