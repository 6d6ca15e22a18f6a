// Stand-in for the host's Active Objects service: a real net.java.ao EntityManager on an in-memory
// H2 database, with upper-case underscore table and column names (APP_NAME). The entity types to
// migrate are handed in by whoever creates it, as a plugin's Active Objects declaration does.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

public class StandInActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private final EntityManager entityManager;

    @SafeVarargs
    public StandInActiveObjects(Class<? extends RawEntity<?>>... entityTypes) {
        JdbcDataSource h2 = new JdbcDataSource();
        // Each instance gets its own database; DB_CLOSE_DELAY keeps it while AO closes connections.
        h2.setURL("jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new Configuration());
        try {
            entityManager.migrate(entityTypes);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the tables", e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return entityManager.create(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return new ActiveObjectsModuleMetaData() {
            @Override
            public boolean isInitialized() {
                return true;
            }

            @Override
            public boolean isDataSourcePresent() {
                return true;
            }

            // This always reports an initialised module with a data source and returns at once,
            // whereas the host's Active Objects reports its real state and awaitInitialization
            // blocks until initialisation finishes or the timeout passes.
            @Override
            public void awaitInitialization(long timeout, TimeUnit unit) {
                // Already initialised when constructed.
            }
        };
    }

    private static final class Configuration implements EntityManagerConfiguration, NameConverters {
        private final TableNameConverter tableNameConverter =
                new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER));
        private final FieldNameConverter fieldNameConverter = new UnderscoreFieldNameConverter(Case.UPPER);

        @Override
        public boolean useWeakCache() {
            return false;
        }

        @Override
        public NameConverters getNameConverters() {
            return this;
        }

        @Override
        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        @Override
        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new CachingEntityInfoResolverFactory();
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return tableNameConverter;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fieldNameConverter;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new DefaultSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new DefaultTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new DefaultIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new DefaultUniqueNameConverter();
        }
    }
}
