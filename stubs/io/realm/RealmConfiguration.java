// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

import java.lang.reflect.Constructor;

/**
 * Names a store and the module (its mediator) whose classes it holds. Every Realm opened with the
 * same name shares one in-memory store.
 */
public class RealmConfiguration {
    final String name;
    final RealmProxyMediator mediator;
    /**
     * Kept as given; a store is made in memory at this version, so the migration never has an older
     * schema to upgrade.
     */
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.mediator = builder.mediator;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private RealmProxyMediator mediator;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            if (BaseRealm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            // A null or empty name is kept here, unlike Realm, which throws
            // IllegalArgumentException.
            this.name = filename;
            return this;
        }

        /**
         * The key must be 64 bytes, as Realm requires. Nothing is written to disk, so it encrypts nothing.
         */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept here; Realm rejects it with IllegalArgumentException.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /**
         * As Realm does, the mediator of a @RealmModule class X is the generated class io.realm.XMediator.
         */
        public Builder modules(Object module) {
            Class<?> moduleClass = module.getClass();
            if (!moduleClass.isAnnotationPresent(RealmModule.class)) {
                throw new IllegalArgumentException(moduleClass.getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            try {
                Constructor<?> constructor = Class.forName("io.realm." + moduleClass.getSimpleName() + "Mediator").getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                mediator = (RealmProxyMediator) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create the mediator of " + moduleClass.getName(), e);
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
