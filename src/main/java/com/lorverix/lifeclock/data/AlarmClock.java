package com.lorverix.lifeclock.data;

/**
 *闹钟类-->AlarmClock
 */
public class AlarmClock {


	/** The Constant TAG. */
	public static final String TAG = "AlarmClock";


	/**
	 *数据库表的定义-->ClockColumns
	 */
	public interface ClockColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

		/** 数据库列 The Constant ALERT_DATE. */
		ALERT_DATE = "alert_date",

		/** 数据库列 The Constant DELAY_TIME. */
		DELAY_TIME = "delay_time",

		/** 数据库列 The Constant TONE. */
		TONE = "tone",

		/** 数据库列 The Constant POSITION. */
		POSITION = "position",

		/** 数据库列 The Constant TITLE. */
		TITLE = "title",

		/** 数据库列 The Constant TYPE. */
		TYPE = "type",

		/** 数据库列 The Constant CHECKED_STATE. */
		CHECKED_STATE = "checkd_state",

		/** 数据库列 The Constant INDEX. */
		INDEX = "_index",

		/** 数据库列 The Constant MODEL. */
		MODEL = "model";

	}


	/**
	 *数据库表的定义-->AlarmColumns
	 */
	public interface AlarmColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

		/** 数据库列 The Constant ALERT_DATE. */
		ALERT_DATE = "alert_date",

		/** 数据库列 The Constant INTERVAL_TIME. */
		INTERVAL_TIME = "interval_time",

		/** 数据库列 The Constant POSITION. */
		POSITION = "position",

		/** 数据库列 The Constant TYPE. */
		TYPE = "type",

		/** 数据库列 The Constant INDEX. */
		INDEX = "_index",

		/** 数据库列 The Constant TITLE. */
		TITLE = "title",

		/** 数据库列 The Constant PROJECT. */
		PROJECT = "project",

		/** 数据库列 The Constant URI. */
		URI = "uri",

		/** 数据库列 The Constant SNIPPET. */
		SNIPPET = "snippet";

	}


	/**
	 *数据库表的定义-->ScheduleColumns
	 */
	public interface ScheduleColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

		/** 数据库列 The Constant PIC_RES. */
		PIC_RES = "pic_res",

		/** 数据库列 The Constant POSITION. */
		POSITION = "position",

		/** 数据库列 The Constant TITLE. */
		TITLE = "title",

		/** 数据库列 The Constant CONTENT. */
		CONTENT = "content";

	}


	/**
	 *数据库表的定义-->ContactsColumns
	 */
	public interface ContactsColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

        /** 数据库列 The Constant NUMBER. */
        NUMBER = "number",

        /** 数据库列 The Constant TITLE. */
        TITLE = "title",

        /** 数据库列 The Constant NAME. */
        NAME = "name";

	}


	/**
	 *数据库表的定义-->MessageColumns
	 */
	public interface MessageColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

        /** 数据库列 The Constant UID. */
        UID = "uid",

        /** 数据库列 The Constant MESSAGE. */
        MESSAGE = "message",

        /** 数据库列 The Constant ISCOMING. */
        ISCOMING = "iscoming",

        /** 数据库列 The Constant ISSENDOK. */
        ISSENDOK = "issendok",

        /** 数据库列 The Constant DATE. */
        DATE = "date",

        /** 数据库列 The Constant PIC. */
        PIC = "pic",

        /** 数据库列 The Constant NICKNAME. */
        NICKNAME = "nickname";

	}


	/**
	 *数据库表的定义-->UserColumns
	 */
	public interface UserColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

        /** 数据库列 The Constant USER_ID. */
        USER_ID = "user_id",

        /** 数据库列 The Constant SERVER_ID. */
        SERVER_ID = "server_id",

        /** 数据库列 The Constant DESCRIPTION. */
        DESCRIPTION = "description",

        /** 数据库列 The Constant DISTANCE. */
        DISTANCE = "distance",

        /** 数据库列 The Constant SEX. */
        SEX = "sex",

        /** 数据库列 The Constant LAST_LOGIN_DATE. */
        LAST_LOGIN_DATE = "date",

        /** 数据库列 The Constant PIC. */
        PIC = "pic",

        /** 数据库列 The Constant NICKNAME. */
        NICKNAME = "nickname";

	}


	/**
	 *数据库表的定义-->PaoyouColumns
	 */
	public interface PaoyouColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

        /** 数据库列 The Constant USER_ID. */
        USER_ID = "user_id",

        /** 数据库列 The Constant DESCRIPTION. */
        DESCRIPTION = "description",

        /** 数据库列 The Constant DISTANCE. */
        DISTANCE = "distance",

        /** 数据库列 The Constant SEX. */
        SEX = "sex",

        /** 数据库列 The Constant LAST_LOGIN_DATE. */
        LAST_LOGIN_DATE = "date",

        /** 数据库列 The Constant PIC. */
        PIC = "pic",

        /** 数据库列 The Constant NICKNAME. */
        NICKNAME = "nickname";

	}

	/**
	 *数据库表的定义-->LastMessageColumns
	 */
	public interface LastMessageColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

		/** 数据库列 The Constant UID. */
		UID = "uid",

		/** 数据库列 The Constant NICKNAME. */
		NICKNAME = "nickname",

		/** 数据库列 The Constant MESSAGE. */
		MESSAGE = "message",

		/** 数据库列 The Constant READ_STATE. */
		READ_STATE = "read_state",

		/** 数据库列 The Constant SEX_RES. */
		SEX_RES = "sex_res",

		/** 数据库列 The Constant HEADICON. */
		HEADICON = "headicon";

	}


	/**
	 *数据库表的定义-->MedicineColumns
	 */
	public interface MedicineColumns {


		/** 数据库列 The Constant _ID. */
		public static final String ID = "_ID",

        /** 数据库列 The Constant TYPE. */
        TYPE = "type",

        /** 数据库列 The Constant TIME. */
        TIME = "time",

        /** 数据库列 The Constant WHEN. */
        WHEN = "whens",

        /** 数据库列 The Constant NAME. */
        NAME = "name",

        /** 数据库列 The Constant POSITION. */
        POSITION = "position",

        /** 数据库列 The Constant TITLE. */
        TITLE = "title",

        /** 数据库列 The Constant CHECKEDSTATE. */
        CHECKEDSTATE = "checked_state",

        /** 数据库列 The Constant MODEL. */
        MODEL = "model";

	}

}
