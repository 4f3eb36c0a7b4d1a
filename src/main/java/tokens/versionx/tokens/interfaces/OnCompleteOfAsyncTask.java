package tokens.versionx.tokens.interfaces;

import java.util.ArrayList;

import tokens.versionx.tokens.Model.Department;

/**
 * Called by TokenUpdateAsyncTask with the refreshed departments and the one that got a new token.
 */
public interface OnCompleteOfAsyncTask {
    void refreshDepartemnts(ArrayList<Department> list, boolean flag, Department department);
}
