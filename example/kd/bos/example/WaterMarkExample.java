package kd.bos.example;

import java.io.FileReader;
import java.io.Reader;

import org.h2.tools.RunScript;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.orm.ORM;

/**
 * Does the host's part: loads rows into the database, sets the request context for a user and
 * prints the watermark of a form as JSON. Arguments: SQL file of rows, user id, form id.
 */
public class WaterMarkExample {

    public static void main(String[] args) throws Exception {
        try (Reader rows = new FileReader(args[0])) {
            RunScript.execute(ORM.getConnection(), rows);
        }
        RequestContext.set("example", "example", Long.parseLong(args[1]), "user" + args[1]);
        System.out.println(SerializationUtils.toJsonString(WaterMarkCache.loadFromCache(args[2])));
    }
}
