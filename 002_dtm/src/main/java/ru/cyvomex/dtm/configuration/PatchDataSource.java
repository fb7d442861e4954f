/*
 * Connection settings for one data source, with accessors generated by Lombok @Data.
 */
package ru.cyvomex.dtm.configuration;

import lombok.Data;

@Data
public class PatchDataSource {

    private String url;
    private String username;
    private String password;
}
