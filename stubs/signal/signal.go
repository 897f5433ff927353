// Stand-in for Tessera's signalling server: relays messages between the host
// and the guests of each room. The first host key seen binds a room; guests get
// a random id that goes with what they send ("from"), and the host's messages go
// to the guest named in "to". A guest's text that isn't a JSON object goes to
// the host as it is.
package main

import (
	"crypto/rand"
	"encoding/hex"
	"encoding/json"
	"flag"
	"log"
	"net/http"
	"strings"
	"sync"

	"github.com/gorilla/websocket"
)

type room struct {
	host   *websocket.Conn
	guests map[string]*websocket.Conn
}

var (
	mu       sync.Mutex // guards the rooms and every write
	rooms    = map[string]*room{}
	keys     = map[string]string{}
	upgrader websocket.Upgrader
)

func write(c *websocket.Conn, text []byte) {
	if c != nil {
		c.WriteMessage(websocket.TextMessage, text)
	}
}

func serve(w http.ResponseWriter, r *http.Request) {
	name := strings.TrimPrefix(r.URL.Path, "/api/signal/")
	role, key := r.URL.Query().Get("role"), r.URL.Query().Get("key")
	host := role == "host"
	mu.Lock()
	bound, ok := keys[name]
	if host && !ok {
		keys[name] = key
	}
	mu.Unlock()
	if host && ok && bound != key {
		http.Error(w, "room bound to another key", http.StatusForbidden)
		return
	}
	c, err := upgrader.Upgrade(w, r, nil)
	if err != nil {
		return
	}
	defer c.Close()
	id := ""
	mu.Lock()
	rm := rooms[name]
	if rm == nil {
		rm = &room{guests: map[string]*websocket.Conn{}}
		rooms[name] = rm
	}
	if host {
		if rm.host != nil {
			rm.host.Close()
		}
		rm.host = c
	} else {
		b := make([]byte, 8)
		rand.Read(b)
		id = hex.EncodeToString(b)
		rm.guests[id] = c
	}
	mu.Unlock()
	log.Printf("room %s: %s connected", name, strings.TrimSpace(role+" "+id))
	for {
		_, text, err := c.ReadMessage()
		if err != nil {
			break
		}
		var m map[string]interface{}
		json.Unmarshal(text, &m)
		mu.Lock()
		if host {
			if to, ok := m["to"].(string); ok {
				write(rm.guests[to], text)
			}
		} else {
			if m != nil {
				m["from"] = id
				text, _ = json.Marshal(m)
			}
			write(rm.host, text)
		}
		mu.Unlock()
	}
	mu.Lock()
	if host && rm.host == c {
		rm.host = nil
	}
	if !host {
		delete(rm.guests, id)
		write(rm.host, []byte(`{"type":"gone","from":"`+id+`"}`))
	}
	mu.Unlock()
}

func main() {
	addr := flag.String("addr", "127.0.0.1:8787", "address to listen on")
	flag.Parse()
	http.HandleFunc("/api/signal/", serve)
	log.Fatal(http.ListenAndServe(*addr, nil))
}
