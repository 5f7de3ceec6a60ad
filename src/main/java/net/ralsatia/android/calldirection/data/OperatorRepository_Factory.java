/*
 * Dagger factory kept as one shared instance; each get call builds a new OperatorRepository, so
 * nothing is cached between calls.
 */
package net.ralsatia.android.calldirection.data;

import dagger.internal.Factory;

public final class OperatorRepository_Factory implements Factory<OperatorRepository> {

    private static final OperatorRepository_Factory INSTANCE
            = new OperatorRepository_Factory();

    @Override
    public OperatorRepository get() {
        return new OperatorRepository();
    }

    public static Factory<OperatorRepository> create () {
        return INSTANCE;
    }
}
