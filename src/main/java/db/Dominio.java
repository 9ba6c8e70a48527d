/*
 * Holds one row of the Domini table; only the state can be read back, through getStatus.
 */
package db;

//DOMINIO COME STA NELLA TABELLA Domini
public class Dominio {

    private String domain;
    private String desc;
    private Integer state;

    public Dominio(String domain, String desc, Integer state) {
        this.domain = domain;
        this.desc = desc;
        this.state = state;
    }

    public Integer getStatus() {
        return state;
    }
}
