/*
 * Holds the SQL table and column names as string constants, grouped by table in nested classes
 * that each carry their table's TABLE_NAME, so query code refers to these names instead of
 * literals. None of these classes can be instantiated: their private constructors throw
 * AssertionError, which also blocks creation through reflection.
 */
package de.sybemex.phoenixsee.database;

public class DatabaseContract {

    public static final String OBJECTID = "OBJECTID";

    private DatabaseContract() {
        throw new AssertionError();
    }

    public static class PageColumns {

        public static final String PAGE_ID = "page_id";
        public static final String ICON_URL = "icon_url";
        public static final String HEADER_URL = "header_url";
        public static final String SHOW_VERSION_INFO = "show_version_info";
        /**
         * Wrapped in double quotes because index is an SQL keyword, so the constant can go
         * straight into a column list or ORDER BY clause.
         */
        public static final String INDEX = "\"index\"";
        public static final String LAST_UPDATED_AT = "last_updated_at";
        public static final String LAST_UPDATED_BY = "last_updated_by";

        public static final String TABLE_NAME = "page";

        private PageColumns() {
            throw new AssertionError();
        }

    }

    public static class PageContentColumns {

        public static final String PAGE_ID = "page_id";
        public static final String LANG = "lang";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";

        public static final String TABLE_NAME = "page_content";

        private PageContentColumns() {
            throw new AssertionError();
        }

    }

    public static class ProjectColumns {

        public static final String PROJECT_ID = "project_id";
        /**
         * CatalogLoader reads this column both as a plain number and as a yyyyMMdd date for an
         * entry's date.
         */
        public static final String GROUP_BY = "sortfield2";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String PROJECT_TYPE = "project_type";
        public static final String DIASHOW_ID = "diashow_id";
        public static final String LIST_IMAGE_URL = "list_image_url";
        public static final String HEADER_IMAGE_URL = "header_image_url";
        public static final String VIDEO_URL = "video_url";
        public static final String LAST_UPDATED_AT = "last_updated_at";
        public static final String LAST_UPDATED_BY = "last_updated_by";
        public static final String KEYWORDS = "keywords";

        public static final String TABLE_NAME = "project";

        private ProjectColumns() {
            throw new AssertionError();
        }

    }

    public static class ProjectDetailsColumns {

        /**
         * Same name as ProjectColumns.PROJECT_ID, which lets the two tables be joined with USING.
         */
        public static final String PROJECT_ID = "project_id";
        /**
         * The WHERE clause built by CatalogLoader compares a column named lang with the name of a
         * Language constant.
         */
        public static final String LANG = "lang";
        public static final String TITLE_LIST = "title_list";
        public static final String SUB_LIST = "sub_list";
        public static final String TITLE_DETAIL = "title_detail";
        public static final String TEXT_DETAIL = "text_detail";

        public static final String TABLE_NAME = "project_details";

        private ProjectDetailsColumns() {
            throw new AssertionError();
        }

    }

    public static class ConfigColumns {

        public static final String ATTRIBUTE = "attribute";
        public static final String VALUE = "value";
        public static final String TABLE_NAME = "config";

        private ConfigColumns() {
            throw new AssertionError();
        }

    }

    /**
     * Constants are named by the lowercase codes stored in the database, since toString returns a
     * constant's name as written, such as "de".
     */
    public enum Language {

        de, en

    }

    public static class ImageColumns {

        public static final String DIASHOW_ID = "diashow_id";
        public static final String URL = "url";
        /**
         * Quoted for the same reason as PageColumns.INDEX.
         */
        public static final String INDEX = "\"index\"";
        public static final String TABLE_NAME = "image";

        private ImageColumns() {
            throw new AssertionError();
        }

    }

    /**
     * CatalogLoader reads project id, filter name and value from this table and groups them per
     * project.
     */
    public static class FilterColumns {

        public static final String PROJECT_ID = "project_id";
        public static final String FILTER_NAME = "filter_name";
        public static final String FILTER_VALUE = "filter_value";
        public static final String LANG = "lang";
        public static final String TABLE_NAME = "filter";

        private FilterColumns() {
            throw new AssertionError();
        }

    }

}
