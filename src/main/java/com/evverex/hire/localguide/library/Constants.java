/*
 * Central holder of app-wide values: one shared Jackson ObjectMapper for JSON work in this
 * package, integer request and journey codes, and string keys and relative paths grouped into
 * nested classes by area. The nested classes hold only static constants, so they are read through
 * the class name and never instantiated.
 */
package com.evverex.hire.localguide.library;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Constants {

    /**
     * Request code that CreditsImage.buyCredits passes to startActivityForResult when it opens the
     * Browser screen, so the caller's result handler can recognise that return.
     */
    static public final int BROWSER = 234;

    /**
     * Shared by FileManager, JsonNodeParcelable and Library for every JSON parse and write here,
     * so changing its configuration changes all of them at once.
     */
    static public ObjectMapper objectMapper = new ObjectMapper();

    public class Journey {
        static final public String JOURNEY = "JOURNEY";

        static public final int HOST = 905;
        static public final int GUEST = 342;
        static public final int CHAT = 139;
    }

    public class Messages {
        static public final String messagesDir = "messages/";
        static public final String senderIdMessages = "messages/sendersIdMessages";
        static public final String messagesForSenderId = "messages/messagesForSenderId";
    }

    public class Providers {
        static public final String myProvidersDir = "providers/";
        static public final String myProvidersId = "providers/myProvidersId";
        static public final String myProvidersDetail = "providers/myProvidersDetail";
    }

    public class Push {
        static public final String pushReceived = "pushReceived";
    }

    public class LocationConstants {
        public static final String locationUpdate = "locationUpdate";
        public static final String keyboardVisibility = "keyboardVisibility";
    }

    public class CategoryModels {
        public static final String categoryModelsPath = "categoryModels/";
    }

    public class UserModels {
        public static final String userModelsPath = "userModels/";
    }

}
