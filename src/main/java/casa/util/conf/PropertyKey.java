package casa.util.conf;

/**
 * Interface for the keys of configuration properties
 * 
 * 
 */
public interface PropertyKey {
	
    /**
     * @return The name of the key
     */
    public String name();
    
}
