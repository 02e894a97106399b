package com.mellelia.eng.alwayshome.client.model.user;

/**
 * The answer of GET /referring/; nothing reads its fields yet.
 */
public class ReffernalInfo {
}
