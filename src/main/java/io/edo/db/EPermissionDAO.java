/*
 * Data access for permission entities; all behavior comes from BaseDAO, keyed to EPermission.
 */
package io.edo.db;

public class EPermissionDAO extends BaseDAO<EPermission> {

    public EPermissionDAO() {
    }

    public EPermissionDAO(boolean async) {
        super(async);
    }

    @Override
    public Class<EPermission> getModelClass() {
        return EPermission.class;
    }

}
